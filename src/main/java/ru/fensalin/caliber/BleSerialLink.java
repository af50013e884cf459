/*
 * Presents a Bluetooth LE GATT connection to a device as a pair of byte streams. connect starts
 * the GATT connection and blocks on the ready latch. The GATT callback releases that latch once
 * services are found, a write/notify characteristic pair is chosen and notifications are on, or on
 * the first failure; connected tells which happened. Incoming notification bytes are queued in rx
 * and drained by the input stream, while the output stream splits data into payloadSize chunks and
 * sends each through writeBlocking, which waits on writeLatch for the write callback. close tears
 * the GATT down and releases both latches so blocked callers return.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BLE transport for devices that expose a UART over Bluetooth LE GATT
 * services. The device then looks like a streaming serial pipe to the caller.
 */
public class BleSerialLink {

    private static final String TAG = "BleSerialLink";

    /** Known UART service/characteristic sets. */
    private static final UUID[][] KNOWN_UART = {
            // {service, writeChar (host->device), notifyChar (device->host)}
            {UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                    UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                    UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")},
            // single characteristic for both write and notify
            {UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")},
            {UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")},
            {UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
                    UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"),
                    UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")},
    };

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;

    /**
     * Counted down by the first outcome, whether success, a failure callback, or close; later
     * countDown calls do nothing, so connect waits only for that first outcome.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile boolean connected;
    /**
     * Each failure path overwrites this before connect returns false, so it holds the cause of the
     * most recent failure.
     */
    private volatile String lastError = "неизвестно";
    /** GATT write payload budget (ATT MTU minus 3-byte ATT header). */
    private volatile int payloadSize = 20;

    /**
     * Unbounded, so offer from the callback never drops a byte; each received byte is stored as
     * its own boxed element.
     */
    private final LinkedBlockingQueue<Byte> rx = new LinkedBlockingQueue<>();
    private final BleInputStream inStream = new BleInputStream();
    private final BleOutputStream outStream = new BleOutputStream();

    /**
     * A fresh latch per pending write and null otherwise, so onCharacteristicWrite and close only
     * release the write that is currently waiting.
     */
    private volatile CountDownLatch writeLatch;
    private volatile boolean writeOk;

    public BleSerialLink(Context context, BluetoothDevice device) {
        this.context = context.getApplicationContext();
        this.device = device;
    }

    /** Connects GATT and resolves UART characteristics. Blocks until ready or timeout. */
    public boolean connect(long timeoutMs) {
        try {
            // The callbacks run on another thread while this thread waits on ready below; a thrown
            // exception or a null result fails at once without waiting.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception ex) {
            lastError = ex.getMessage();
            return false;
        }
        if (gatt == null) {
            lastError = "connectGatt вернул null";
            return false;
        }
        try {
            // On timeout the half-open GATT is closed so it does not linger after connect returns
            // false.
            if (!ready.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                lastError = "таймаут GATT";
                close();
                return false;
            }
        } catch (InterruptedException e) {
            lastError = "прервано";
            close();
            return false;
        }
        // The latch was released by a failure path such as a disconnect, a discovery error or a
        // rejected descriptor write, so lastError already holds the reason.
        if (!connected) {
            close();
            return false;
        }
        return true;
    }

    public InputStream getInputStream() { return inStream; }

    public OutputStream getOutputStream() { return outStream; }

    public String getLastError() { return lastError; }

    /**
     * Releasing ready makes a waiting connect return false, and releasing writeLatch makes a
     * waiting writeBlocking return the still-false writeOk instead of waiting out its three
     * seconds.
     */
    public void close() {
        connected = false;
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {
        }
        gatt = null;
        ready.countDown();
        CountDownLatch latch = writeLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Fills writeChar and notifyChar and returns true only when both were found, first from the
     * known table, then from characteristic properties.
     */
    private boolean pickCharacteristics(BluetoothGatt g) {
        for (UUID[] known : KNOWN_UART) {
            BluetoothGattService s = g.getService(known[0]);
            if (s == null) {
                continue;
            }
            BluetoothGattCharacteristic w = s.getCharacteristic(known[1]);
            BluetoothGattCharacteristic n = s.getCharacteristic(known[2]);
            if (w != null && n != null) {
                writeChar = w;
                notifyChar = n;
                return true;
            }
        }
        // Heuristic fallback: any write char + any notify char.
        BluetoothGattCharacteristic w = null;
        BluetoothGattCharacteristic n = null;
        List<BluetoothGattService> services = g.getServices();
        for (BluetoothGattService s : services) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                int p = c.getProperties();
                if (n == null
                        && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    n = c;
                }
                if (w == null
                        && ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)) {
                    w = c;
                }
            }
        }
        if (w != null && n != null) {
            writeChar = w;
            notifyChar = n;
            return true;
        }
        return false;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "GATT connected");
                // Both requests are issued back to back; the MTU result arrives through
                // onMtuChanged independently of discovery and only changes payloadSize.
                g.requestMtu(517);
                g.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                lastError = "GATT отключён, status=" + status;
                connected = false;
                ready.countDown();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3) {
                payloadSize = mtu - 3;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastError = "discoverServices status=" + status;
                ready.countDown();
                return;
            }
            if (!pickCharacteristics(g)) {
                lastError = "нет UART-характеристик BLE";
                ready.countDown();
                return;
            }
            if (!g.setCharacteristicNotification(notifyChar, true)) {
                lastError = "не удалось включить notify";
                ready.countDown();
                return;
            }
            // Without this descriptor the link is treated as connected at once; otherwise
            // connected is decided in onDescriptorWrite.
            BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            } else {
                connected = true;
                ready.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
            } else {
                lastError = "CCCD status=" + status;
            }
            ready.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic characteristic) {
            // Bytes are queued in arrival order, so the input stream sees notifications
            // concatenated into one continuous stream.
            byte[] v = characteristic.getValue();
            if (v == null) {
                return;
            }
            for (int i = 0; i < v.length; i++) {
                rx.offer(v[i]);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Set before the countDown so that the waiting thread reads the outcome of this write
            // after its await returns.
            writeOk = status == BluetoothGatt.GATT_SUCCESS;
            CountDownLatch latch = writeLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    };

    /**
     * Synchronized because writeLatch and writeOk track a single outstanding write; concurrent
     * callers would otherwise overwrite each other's latch.
     */
    private synchronized boolean writeBlocking(byte[] chunk) {
        if (gatt == null || writeChar == null || !connected) {
            return false;
        }
        writeChar.setValue(chunk);
        int props = writeChar.getProperties();
        // A write without response is confirmed by onCharacteristicWrite too, once the stack has
        // sent it, so the next chunk also waits for that.
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        writeOk = false;
        CountDownLatch latch = new CountDownLatch(1);
        writeLatch = latch;
        // If the stack refuses the write, no callback will follow, so the latch is dropped and the
        // write fails immediately.
        if (!gatt.writeCharacteristic(writeChar)) {
            writeLatch = null;
            return false;
        }
        try {
            // A write with no callback within three seconds counts as failed; the finally block
            // clears writeLatch on every exit.
            if (!latch.await(3, TimeUnit.SECONDS)) {
                return false;
            }
            return writeOk;
        } catch (InterruptedException e) {
            return false;
        } finally {
            writeLatch = null;
        }
    }

    class BleOutputStream extends OutputStream {
        @Override
        public void write(int oneByte) throws IOException {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            int pos = offset;
            int left = count;
            while (left > 0) {
                // Chunks follow the current payloadSize; for example 50 bytes with a payload of 20
                // go out as 20, 20 and 10 bytes, each waiting for its callback.
                int n = Math.min(left, payloadSize);
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, pos, chunk, 0, n);
                // Earlier chunks of the same call have already been sent and are not undone when a
                // later chunk fails.
                if (!writeBlocking(chunk)) {
                    throw new IOException("BLE write failed");
                }
                pos += n;
                left -= n;
            }
        }
    }

    class BleInputStream extends InputStream {

        @Override
        public int available() {
            return rx.size();
        }

        @Override
        public int read() throws IOException {
            try {
                // Waits at most 1 ms and returns -1 when no byte arrived in that time; otherwise
                // the byte is masked to the 0..255 range.
                Byte b = rx.poll(1, TimeUnit.MILLISECONDS);
                return b == null ? -1 : b & 0xFF;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Zero or negative lengths return 0 without touching the queue.
            if (length <= 0) {
                return 0;
            }
            int n = 0;
            while (n < length) {
                Byte b;
                try {
                    // Only the first byte waits, up to 30 ms; the rest are taken only if already
                    // queued. For example, with 5 bytes queued and length 8 the call returns 5,
                    // and with nothing arriving in 30 ms it returns 0.
                    b = n == 0 ? rx.poll(30, TimeUnit.MILLISECONDS) : rx.poll();
                } catch (InterruptedException e) {
                    break;
                }
                if (b == null) {
                    break;
                }
                buffer[offset + n] = b;
                n++;
            }
            return n;
        }
    }
}
