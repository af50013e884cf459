/*
 * Edits a one-off transaction setting (whether to reset limits, and at what time) and writes it to
 * the device. The OnceOnlyTransactionData comes from the launching intent on first creation, and
 * from a retained fragment after recreation, where onDestroy stores it with the modified flag.
 * Both picker dialogs report through one shared callback, which updates the data, sets the
 * modified flag and redraws both fields. Saving shows a progress dialog and hands the encoded time
 * to the DataProvider. Its answer arrives in showResult, which finishes the activity with
 * RESULT_OK on a settings reply.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class OnceOnlyTransactionActivity extends FragmentActivity implements OnShowResult {

    private final String TAG = "OnceOnlyTransActivity";

    private TextView textviewReset;
    private TextView textviewTime;

    private BluetoothBroadcastReceiver mReceiver;

    private RetainedFragment retainedFragment;

    /**
     * Set by any dialog result and carried across recreation; it decides whether leaving asks to
     * save first.
     */
    private boolean isModified = false;

    /**
     * type picks what obj fills: a Date from the time dialog, or an Integer option index from the
     * spinner. For the spinner, index 1 is the second entry "Да" and so turns reset on. Any other
     * type still marks the data modified and redraws.
     */
    private OnDialogResult dialogResult = new OnDialogResult() {
        @Override
        public void finish(int type, Object obj, int callbackID) {
            isModified = true;
            switch(type) {
                case OnDialogResult.TYPE_DATE: // time dialog
                    data.time = (Date)obj;
                    break;
                case OnDialogResult.TYPE_SPINNER: // spinner dialog
                    data.reset = (Integer)obj == 1;
                    break;
            }
            setViews();
        }
    };

    private OnceOnlyTransactionData data;

    private DataProvider dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title must be requested before setContentView; the title layout itself is
        // applied later with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.once_only_transaction);

        // The handler is process-wide, so the check keeps each recreated activity from installing
        // another one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        textviewReset = (TextView)findViewById(R.id.textview_once_only_transaction_reset);
        textviewTime = (TextView)findViewById(R.id.textview_once_only_transaction_time);

        FragmentManager fm = getSupportFragmentManager();
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("Data");

        // A missing fragment means first creation, so the launcher must put a "Data" extra in the
        // intent, since setViews below reads data's fields.
        if (retainedFragment == null) { // first run
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                data = extras.getParcelable("Data");
            }

            retainedFragment = new RetainedFragment();
            // Found again under tag "Data" after a configuration change; by then onDestroy has
            // filled it.
            fm.beginTransaction().add(retainedFragment, "Data").commit();
        }
        else {
            // Both values were stored by onDestroy of the previous instance.
            data = (OnceOnlyTransactionData)retainedFragment.getData("Data");
            isModified = (Boolean) retainedFragment.getData("Modified");
        }

        setViews();

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView title = (TextView)findViewById(R.id.titlebar);
        title.setText(((CaliberApplication)getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // set bluetooth change state receiver
        mReceiver = new BluetoothBroadcastReceiver(this);
        // One receiver takes both Bluetooth state changes and the "Thread ended" broadcast; the
        // single unregisterReceiver in onStop drops both filters.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        // Created on each start and released in onStop, so a save can reach the device only while
        // the activity is started.
        dataProvider = new DataProvider(this);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mReceiver);

        dataProvider.unregister();
        // Closes any save progress dialog still showing when the activity leaves the foreground.
        Util.dismissConnectingDialog();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, so a recreated instance always finds the latest data and flag in
        // the retained fragment.
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);

        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back takes the same path as the back button, so unsaved changes prompt before leaving.
        showSaveDialog();
    }

    private void setViews() {
        textviewReset.setText(data.reset ? "Да" : "Нет");
        // Shows the time as 24-hour hours and minutes; data.time must be non-null.
        textviewTime.setText(new SimpleDateFormat("HH:mm").format(data.time));
    }

    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                showSaveDialog();
                break;
            case R.id.button_save:
                saveData();
                break;
        }
    }

    public void onClick(View view) {
        DialogTime dialogTime;
        DialogSpinner dialogSpinner;
        switch (view.getId()) {
            case R.id.textview_once_only_transaction_reset:
                // The preselected index mirrors the flag (0 for "Нет", 1 for "Да"), and the chosen
                // index comes back through dialogResult.
                dialogSpinner = DialogSpinner.newInstance("Обнулять лимиты?",
                        new String[] {"Нет", "Да"}, data.reset ? 1 : 0, 0);
                dialogSpinner.setOnResult(dialogResult);
                dialogSpinner.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_once_only_transaction_time:
                // The chosen Date comes back through dialogResult with TYPE_DATE.
                dialogTime = DialogTime.newInstance("Часы, минуты", data.time, 0);
                dialogTime.setOnResult(dialogResult);
                dialogTime.show(getSupportFragmentManager(), "ID");
                break;
        }
    }

    private void showSaveDialog() {
        // Unmodified data leaves at once with RESULT_CANCELED; modified data asks first, where yes
        // saves and no discards.
        if (isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Данные изменены")
                    .setMessage("Сохранить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveData();
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissData();
                        }
                    });
            AlertDialog d = builder.create();
            d.show();
        }
        else {
            dismissData();
        }
    }

    private void saveData() {
        // The progress dialog stays until showResult or onStop dismisses it.
        Util.showConnectingDialog(this);
        Util.setConnectingDialogText("Сохранение");

        saveOnceOnlyTransaction();
    }

    private void dismissData() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void saveOnceOnlyTransaction() {
        // dataProvider exists only after the first onStart.
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }

        // time is encoded in 10-minute steps; 0 means no reset
        int time = 0;
        // E.g. reset at 14:37 gives 14 * 6 + 37 / 10 = 84 + 3 = 87. Minutes are truncated to the
        // step, so any time from 14:30 to 14:39 sends 87, and 23:50 or later sends the largest
        // value, 143.
        if (data.reset)
            time = data.time.getHours() * 6 + data.time.getMinutes() / 10;

        dataProvider.saveOnceOnlyTransaction(time);
    }

    @Override
    public void showResult(Request request) {

        byte[] receiveBuffer;
        String receiveString;
        CSVParser parser;
        CSVRecord record;

        // The reply text starts after a seven-byte prefix and is decoded as Cp1251. Its first CSV
        // record is parsed before the id is looked at, so a reply with no record throws into the
        // catch and leaves the activity open, even for ID_SETTINGS.
        if (request.getResult() == Request.Result.ok) { // ok
            receiveBuffer = request.getReceiveBuffer();
            try {
                receiveString = new String(receiveBuffer, 7, receiveBuffer.length - 7, "Cp1251");

                parser = CSVParser.parse(receiveString, CSVFormat.DEFAULT);
                record = parser.getRecords().get(0);

                switch (request.getId()) {
                    // Only a settings reply ends the save: the progress dialog closes and the
                    // activity finishes with RESULT_OK.
                    case Request.ID_SETTINGS:
                        Util.dismissConnectingDialog();
                        Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        Util.dismissConnectingDialog();
                        // Any other id is logged with the reply's first CSV field, and the
                        // activity stays open.
                        Log.e(TAG, "Неверный тип запроса: " + record.get(0) + "[" + request.getId() + "]");
                        break;
                }
            }
            catch (Exception err) {
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
            }
        }
        else if (request.getResult() == Request.Result.timeout) { // timeout
            // Timeout and error only notify and close the progress dialog; data and the modified
            // flag stay, so the user can save again.
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
        else { // error
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }
}
