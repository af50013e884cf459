/*
 * Keeps one link to a device open at a time, over a TCP socket, BLE or a classic Bluetooth RFCOMM
 * socket, and passes requests and replies between it and the rest of the app by broadcasts. A
 * start command first stores the transport settings from the intent, then onStart stops any
 * running task and starts one AsyncTask for the chosen transport, which hands its streams and a
 * request queue to ProtocolWorker on the background thread. A "Cmd write" broadcast carries a
 * Request onto the active task's queue. Each frame the worker reports is matched on the main
 * thread with the request at the head of that queue and broadcast as DATA_RECEIVED; CONNECTING,
 * CONNECTED and THREAD_ENDED report the link's state.
 */
package ru.fensalin.caliber;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothService extends Service {

    /**
     * Extras read in onStartCommand; EXTRA_HOST and EXTRA_PORT are also put on the CONNECTED
     * broadcast of a TCP link, and EXTRA_TRANSPORT on every CONNECTED broadcast.
     */
    public static final String EXTRA_DEVICE = "Device";
    public static final String EXTRA_HOST = "Host";
    public static final String EXTRA_PORT = "Port";
    public static final String EXTRA_USE_BLE = "UseBle";
    public static final String EXTRA_TRANSPORT = "Transport";

    /**
     * Values of EXTRA_TRANSPORT on the CONNECTED broadcast, one for each task type.
     */
    public static final String TRANSPORT_BLUETOOTH = "bluetooth";
    public static final String TRANSPORT_WIFI = "wifi";
    public static final String TRANSPORT_BLE = "ble";

    //Получены данные
    public static final String DATA_RECEIVED = "Data received";
    //Подключение
    public static final String CONNECTED = "Connected";
    //Подключение
    public static final String CONNECTING = "Connecting";
    //Конец потока
    public static final String THREAD_ENDED = "Thread ended";

    /**
     * Target of the BLE and RFCOMM tasks; set to null whenever a host is given.
     */
    private BluetoothDevice device;

    private BluetoothAsyncTask bluetoothTask;
    /**
     * The mode flags decide both which task onStart starts and which task enqueue routes requests
     * to; they are only changed by onStartCommand.
     */
    private boolean wifiMode;
    private WifiAsyncTask wifiTask;
    private BleAsyncTask bleTask;
    private boolean bleMode;

    //широковещательные сообщения
    //выполнять команду
    private CommandBroadcastReceiver cmdReceiver;

    private String wifiHost;
    private int wifiPort = 8080; //в приницпе это значение потом всегда переписывается

    @Override
    public void onCreate() {
        super.onCreate();
        cmdReceiver = new CommandBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves every field as the last start command set it, so onStart reconnects
        // with the previous settings.
        if(intent != null){

            wifiHost = intent.getStringExtra(EXTRA_HOST);
            wifiPort = intent.getIntExtra(EXTRA_PORT, 8080);
            // A non-empty host selects TCP and overrides the BLE flag and the device, so TCP wins
            // even when all extras are given.
            wifiMode = wifiHost != null && wifiHost.length() > 0;
            bleMode = intent.getBooleanExtra(EXTRA_USE_BLE, false);
            if (!wifiMode) {
                device = intent.getParcelableExtra(EXTRA_DEVICE);
            } else {
                device = null;
                bleMode = false;
            }
        }
        // The default Service.onStartCommand calls onStart, so the fields above must be set before
        // this call, because onStart reads them to pick the transport.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Each start command first stops every running task, so at most one new task is started
        // here; exit does not wait for the old task to finish.
        if (bluetoothTask != null) {
            bluetoothTask.exit();
        }
        if (wifiTask != null) {
            wifiTask.exit();
        }
        if (bleTask != null) {
            bleTask.exit();
        }
        // CONNECTING is broadcast even when no transport can be chosen (no host and no device), in
        // which case no task starts.
        Intent sendIntent = new Intent(CONNECTING);
        sendBroadcast(sendIntent);

        //запуск потока взаимодействия
        if (wifiMode && wifiHost != null) {
            wifiTask = new WifiAsyncTask();
            wifiTask.execute(wifiHost);
        } else if (bleMode && device != null) {
            bleTask = new BleAsyncTask();
            bleTask.execute(device);
        } else if (device != null) {
            bluetoothTask = new BluetoothAsyncTask();
            bluetoothTask.execute(device);
        }

        //обработчики широковещательных сообщений
        try { //ресивер мог быть уже зарегистрирован
            // onStart runs on every start command, so the receiver is removed before being
            // registered again; unregisterReceiver throws IllegalArgumentException when it is not
            // registered, which is swallowed here.
            unregisterReceiver(cmdReceiver);
        } catch (Exception ignore) {

        }
        IntentFilter cmdFilter = new IntentFilter("Cmd write");
        // This receiver only takes broadcasts from this app: from API 33 by its export flag, below
        // that by the signature permission that the manifest declares and the sender holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cmdReceiver, cmdFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cmdReceiver, cmdFilter, getPackageName() + ".CMD_WRITE", null);
        }
    }

    @Override
    public void onDestroy() {
        try { //ресивер мог быть не зарегистрирован
            unregisterReceiver(cmdReceiver);
        } catch (Exception ignore) {

        }
        if (bluetoothTask != null) {
            bluetoothTask.exit();
        }
        if (wifiTask != null) {
            wifiTask.exit();
        }
        if (bleTask != null) {
            bleTask.exit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Routes by the current mode flags, not by which task exists; if the task for that mode is
     * null the request is dropped without notice.
     */
    private void enqueue(Request r) {
        if (wifiMode) {
            if (wifiTask != null) {
                wifiTask.enqueue(r);
            }
        } else if (bleMode) {
            if (bleTask != null) {
                bleTask.enqueue(r);
            }
        } else if (bluetoothTask != null) {
            bluetoothTask.enqueue(r);
        }
    }

    //обработчик широковещательных сообщений
    class CommandBroadcastReceiver extends BroadcastReceiver {
        //принимает интенты и обрабатывает
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (intentAction != null) {

                if (intentAction.equals("Cmd write")) {
                    // The Request travels as a Parcelable under "Cmd write extra".
                    Request r = intent.getParcelableExtra("Cmd write extra");
                    enqueue(r);
                }

            }

        }
    }

    /**
     * Classic Bluetooth transport: opens an RFCOMM socket to the device passed to execute, runs
     * ProtocolWorker on its streams and reports frames, and the reason it stopped, back to the
     * main thread.
     */
    class BluetoothAsyncTask extends AsyncTask<BluetoothDevice, byte[], Void> {

        private final String TAG = "Bluetooth Async Task";

        private final UUID sppUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        /**
         * Filled only by connect(), from the first attempt's exception message; stays "" if that
         * attempt succeeded.
         */
        private String lastError = "";
        /**
         * Reason the exchange ended, set before each return of doInBackground and sent as "Result"
         * with THREAD_ENDED.
         */
        private String result;
        private BluetoothSocket socket;
        private InputStream inStream;
        private OutputStream outStream;
        private ProtocolWorker worker;

        /**
         * Shared between enqueue on the main thread, the worker thread and deliverProgress, hence
         * a concurrent queue.
         */
        private ConcurrentLinkedQueue<Request> queue = new ConcurrentLinkedQueue<>();
        /**
         * Written on the worker thread in onFrame and read on the main thread in onProgressUpdate,
         * so it carries the code of the latest frame reported.
         */
        private int requestResult;

        BluetoothAsyncTask() { }

        @Override
        protected Void doInBackground(BluetoothDevice... devices) {

            try {
                // A failure here returns before the socket field is set, leaving it null when
                // onPostExecute runs.
                socket = devices[0].createRfcommSocketToServiceRecord(sppUUID);
            } catch (Exception e) {
                Log.e(TAG, "SOCKET create exception: " + e.getMessage());
                result = "не удалось создать сокет";
                return null;
            }

            // On failure, and when the task was cancelled while connecting, only the socket in hand
            // is closed; lastError holds the first attempt's message, not the fallback's.
            if (!connect() || isCancelled()) {
                result = "не удалось соединиться с\n" + devices[0].getName() + ": [" + lastError + "]";
                try {
                    socket.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Closing Exception: " + closeException.getMessage());
                }
                return null;
            }

            try {
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();
            } catch (Exception e) {
                result = "не удалось получить поток из сокета: " + e.getMessage();
                return null;
            }

            try {
                // Sent once right after the streams are opened and before CONNECTED; a write
                // failure is only logged and the exchange still starts.
                outStream.write("SIMCOMSPPFORAPP".getBytes());
            } catch (java.io.IOException e) {
                Log.e(TAG, "SIMCOMSPPFORAPP error", e);
            }

            Intent sendIntent = new Intent(CONNECTED);
            // "Device" is the same key as EXTRA_DEVICE.
            sendIntent.putExtra("Device", devices[0]);
            sendIntent.putExtra(EXTRA_TRANSPORT, TRANSPORT_BLUETOOTH);
            sendBroadcast(sendIntent);

            // The callbacks run on the worker thread: isCancelled lets the worker see exit(), and
            // onFrame stores the result code and posts the frame so deliverProgress runs on the
            // main thread.
            worker = new ProtocolWorker(inStream, outStream, queue, new ProtocolWorker.Callback() {
                @Override
                public boolean isCancelled() {
                    return BluetoothAsyncTask.this.isCancelled();
                }

                @Override
                public void onFrame(int requestResult, byte[] frame) {
                    BluetoothAsyncTask.this.requestResult = requestResult;
                    publishProgress(new byte[][]{frame});
                }
            });

            // A RuntimeException ends with "связь прервана", any other exception with its message,
            // and a normal return of run with "поток обмена завершился".
            try {
                worker.run();
            } catch (RuntimeException e) {
                Log.e("Bluetooth Async Task", "RUNTIME EX: " + e.getMessage(), e);
                result = "связь прервана";
                return null;
            } catch (Exception e) {
                Log.e("Bluetooth Async Task", "EXCEPTION: " + e.getMessage(), e);
                result = "exception: " + e.getMessage();
                return null;
            }
            result = "поток обмена завершился";

            return null;
        }

        public void enqueue(Request r) {
            if (queue != null) {
                queue.offer(r);
            }
        }

        private boolean connect() {
            // Reads the service's device field rather than the task argument; onStart passes that
            // same field to execute.
            BluetoothDevice device = BluetoothService.this.device;

            try {

                Log.d(TAG, "Поток службы пытается подключиться к устройству...");
                socket.connect();

                return true;

            } catch (IOException connectException) {

                Log.e(TAG, "Невозможно подключиться: " + connectException.getMessage());
                lastError = connectException.getMessage();
                Log.e(TAG, "Попытка использовать запасной вариант подключения...");

                try {

                    // Fallback: obtains createRfcommSocket through reflection, calls it with 1 and
                    // replaces the socket field, so onPostExecute and exit close the fallback
                    // socket, not the first one.
                    socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(device, 1);
                    socket.connect();

                    return true;

                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Метод не найден", e);
                } catch (IOException e) {
                    Log.e(TAG, "Не удалось подключиться", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Доступ запрещен", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Вызов метода не удался", e);
                }

                // Reached after any of the four caught exceptions, which are only logged.
                return false;

            }

        }

        @Override
        protected void onProgressUpdate(byte[]... values) {
            // Runs on the main thread for each frame published by onFrame.
            deliverProgress(queue, requestResult, values[0]);
        }

        /**
         * AsyncTask calls onCancelled instead of this method once cancel has been called, so
         * THREAD_ENDED is not broadcast for a task stopped through exit.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "Thread stop");
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent sendIntent = new Intent(THREAD_ENDED);
            sendIntent.putExtra("Result", result);
            sendBroadcast(sendIntent);
            super.onPostExecute(aVoid);
        }

        //метод для "безопасной" остановки потока
        public void exit(){
            try {
                if (socket != null)
                    socket.close();
                cancel(false);
            } catch (Exception e) {
                Log.e(TAG, "Exit exception: " + e.getMessage());
            }
        }

    }

    /**
     * TCP transport: connects to the host passed to execute and the service's wifiPort, then runs
     * ProtocolWorker on the socket streams.
     */
    class WifiAsyncTask extends AsyncTask<String, byte[], Void> {

        private final String TAG = "Wifi Async Task";

        private String result;
        private Socket socket;

        private ConcurrentLinkedQueue<Request> queue = new ConcurrentLinkedQueue<>();
        private int requestResult;

        WifiAsyncTask() { }

        @Override
        protected Void doInBackground(String... args) {
            String host = args[0];
            InputStream inputStream;
            OutputStream outputStream;

            try {
                socket = new Socket();
                // Times out after 8000 ms; TCP_NODELAY then turns off Nagle's algorithm so short
                // frames go out without delay.
                socket.connect(new InetSocketAddress(host, wifiPort), 8000);
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                Log.e(TAG, "TCP connect exception: " + e.getMessage(), e);
                result = "не удалось соединиться с\n" + host + ":" + wifiPort + ": [" + e.getMessage() + "]";
                // The socket is closed on every early return here, unlike the RFCOMM task.
                closeSocket();
                return null;
            }

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (Exception e) {
                result = "не удалось получить поток из сокета: " + e.getMessage();
                closeSocket();
                return null;
            }

            Intent sendIntent = new Intent(CONNECTED);
            sendIntent.putExtra(EXTRA_HOST, host);
            sendIntent.putExtra(EXTRA_PORT, wifiPort);
            sendIntent.putExtra(EXTRA_TRANSPORT, TRANSPORT_WIFI);
            sendBroadcast(sendIntent);

            ProtocolWorker worker = new ProtocolWorker(inputStream, outputStream, queue, new ProtocolWorker.Callback() {
                @Override
                public boolean isCancelled() {
                    return WifiAsyncTask.this.isCancelled();
                }

                @Override
                public void onFrame(int requestResult, byte[] frame) {
                    WifiAsyncTask.this.requestResult = requestResult;
                    publishProgress(new byte[][]{frame});
                }
            });

            try {
                worker.run();
            } catch (RuntimeException e) {
                Log.e("Wifi Async Task", "RUNTIME EX: " + e.getMessage(), e);
                result = "связь прервана";
                return null;
            } catch (Exception e) {
                Log.e("Wifi Async Task", "EXCEPTION: " + e.getMessage(), e);
                result = "exception: " + e.getMessage();
                return null;
            }
            result = "поток обмена завершился";

            return null;
        }

        public void enqueue(Request r) {
            if (queue != null) {
                queue.offer(r);
            }
        }

        @Override
        protected void onProgressUpdate(byte[]... values) {
            deliverProgress(queue, requestResult, values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "Thread stop");
            closeSocket();
            Intent sendIntent = new Intent(THREAD_ENDED);
            sendIntent.putExtra("Result", result);
            sendBroadcast(sendIntent);
            super.onPostExecute(aVoid);
        }

        //метод для "безопасной" остановки потока
        public void exit() {
            closeSocket();
            cancel(false);
        }

        /**
         * Used by onPostExecute, exit and the early returns; a close failure is only logged.
         */
        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "close socket: " + e.getMessage());
            }
        }

    }

    /**
     * BLE transport: opens a BleSerialLink to the given device and runs ProtocolWorker on the
     * streams the link exposes.
     */
    class BleAsyncTask extends AsyncTask<BluetoothDevice, byte[], Void> {

        private final String TAG = "BLE Async Task";

        private String result;
        private BleSerialLink link;

        private ConcurrentLinkedQueue<Request> queue = new ConcurrentLinkedQueue<>();
        private int requestResult;

        BleAsyncTask() { }

        @Override
        protected Void doInBackground(BluetoothDevice... devices) {
            link = new BleSerialLink(BluetoothService.this, devices[0]);

            // On failure the message carries link.getLastError() and the link is closed before
            // returning.
            if (!link.connect(20000L)) {
                result = "не удалось соединиться по BLE с\n" + devices[0].getName() + ": [" + link.getLastError() + "]";
                link.close();
                return null;
            }

            Intent sendIntent = new Intent(CONNECTED);
            sendIntent.putExtra("Device", devices[0]);
            sendIntent.putExtra(EXTRA_TRANSPORT, TRANSPORT_BLE);
            sendBroadcast(sendIntent);

            ProtocolWorker worker = new ProtocolWorker(link.getInputStream(), link.getOutputStream(), queue, new ProtocolWorker.Callback() {
                @Override
                public boolean isCancelled() {
                    return BleAsyncTask.this.isCancelled();
                }

                @Override
                public void onFrame(int requestResult, byte[] frame) {
                    BleAsyncTask.this.requestResult = requestResult;
                    publishProgress(new byte[][]{frame});
                }
            });

            try {
                worker.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "RUNTIME EX: " + e.getMessage(), e);
                result = "связь прервана";
                return null;
            } catch (Exception e) {
                Log.e(TAG, "EXCEPTION: " + e.getMessage(), e);
                result = "exception: " + e.getMessage();
                return null;
            }
            result = "поток обмена завершился";

            return null;
        }

        public void enqueue(Request r) {
            if (queue != null) {
                queue.offer(r);
            }
        }

        @Override
        protected void onProgressUpdate(byte[]... values) {
            deliverProgress(queue, requestResult, values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "Thread stop");
            if (link != null) {
                link.close();
            }
            Intent sendIntent = new Intent(THREAD_ENDED);
            sendIntent.putExtra("Result", result);
            sendBroadcast(sendIntent);
            super.onPostExecute(aVoid);
        }

        /**
         * Closes the link before cancelling, for the same reason as the other tasks' exit.
         */
        public void exit() {
            if (link != null) {
                link.close();
            }
            cancel(false);
        }

    }

    /**
     * Shared by all three tasks: takes the request at the head of the task's queue, attaches the
     * frame and the result code, and broadcasts it under "Data" as DATA_RECEIVED.
     */
    private void deliverProgress(ConcurrentLinkedQueue<Request> queue, int requestResult, byte[] frame) {
        Intent sendIntent = new Intent(DATA_RECEIVED);

        Request r = queue.poll();
        try {
            // With nothing queued, an empty Request marked error is broadcast instead, and the
            // frame is neither attached nor logged.
            if (r == null) {
                r = new Request(new byte[0]);
                r.setResult(Request.Result.error);
                sendIntent.putExtra("Data", r);
                sendBroadcast(sendIntent);
                return;
            }

            r.setReceiveBuffer(frame);

            //0 - ответ получен, 1 - таймаут, 2 - ошибка
            switch(requestResult){
                case ProtocolWorker.RESULT_OK:
                    r.setResult(Request.Result.ok);
                    break;
                case ProtocolWorker.RESULT_TIMEOUT:
                    r.setResult(Request.Result.timeout);
                    break;
                case ProtocolWorker.RESULT_ERROR:
                    r.setResult(Request.Result.error);
                    break;
                // An unknown code leaves the result the Request already had.
                default:
                    break;
            }

            sendIntent.putExtra("Data", r);
            sendBroadcast(sendIntent);

            // Logs the frame decoded as CP1251; an unsupported charset would throw here, after the
            // broadcast has already gone out, and is caught below.
            Log.e("RX", "RX: " + new String(frame, "CP1251"));
        } catch (Exception e) {
            Log.e("BluetoothService", "ProgressUpdate error: " + e.getMessage(), e);
        }
    }

}
