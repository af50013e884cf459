/*
 * Screen that lets the user edit one date and time and write it to the device. The starting value
 * comes from the "Data" intent extra as epoch milliseconds. When the activity is recreated, the
 * value and the modified flag come back from a RetainedFragment saved in onDestroy. Date and time
 * dialogs edit parts of the shared Date, and saving sends it through a DataProvider that exists
 * only between onStart and onStop. showResult closes the screen with RESULT_OK once a reply with
 * the SETT id arrives.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

/**
 * Edits the device date and time and sends it with SETT (Request.ID_SETTINGS). The result is RESULT_OK after
 * the device confirms, RESULT_CANCELED on dismissal.
 */
public class DateTimeActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "DateTimeActivity";

    /**
     * Headless fragment tagged "Data" that keeps the edited Date and the modified flag across
     * configuration changes.
     */
    private RetainedFragment retainedFragment;
    private Date data;
    /**
     * Set by any dialog result, even when the value is the same. Only then does back ask whether
     * to save.
     */
    private boolean isModified = false;

    TextView textviewDate;
    TextView textviewTime;

    /**
     * Created in onStart and unregistered in onStop, so commands can only be sent while the
     * activity is started.
     */
    private DataProvider dataProvider;


    private BluetoothBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.date_time_setting);

        // Installs the custom handler only once per process, so recreating the activity doesn't
        // wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        textviewDate = (TextView) findViewById(R.id.textview_datetime_date);
        textviewTime = (TextView) findViewById(R.id.textview_datetime_time);


        // A missing fragment means a first launch, so the starting value is read from the intent.
        // Otherwise the state saved in onDestroy is used.
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
        if (retainedFragment == null) {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // A "Data" key that is missing from non-null extras gives 0, the epoch. Null
                // extras leave data null, and setViews then throws.
                data = new Date(extras.getLong("Data"));
            }

            // create the fragment and data the first time
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            // Both keys are always written in onDestroy, so the Boolean cast never unboxes null
            // after a recreation.
            data = (Date) retainedFragment.getData("Data");
            isModified = (Boolean) retainedFragment.getData("Modified");
        }

        setViews();

        // reference custom title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        // change title
        ((TextView) findViewById(R.id.titlebar)).setText(((CaliberApplication) getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // One receiver gets two registrations, Bluetooth state changes and "Thread ended", and the
        // single unregisterReceiver call in onStop removes both.
        mReceiver = new BluetoothBroadcastReceiver(this);
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        // A new provider is made on each start because onStop unregisters the previous one's
        // receiver.
        dataProvider = new DataProvider(this);
    }

    @Override
    protected void onStop() {
        // Also dismisses any connecting dialog, so a pending save doesn't leave it shown after the
        // activity stops.
        unregisterReceiver(mReceiver);
        dataProvider.unregister();
        Util.dismissConnectingDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including recreation, so the next instance picks up the edited
        // value instead of the intent extra.
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the screen directly; it goes through the unsaved-changes check.
        showSaveDialog();
    }

    /**
     * Both labels format the same Date, so this must run after every change to keep them in step.
     */
    private void setViews() {
        textviewDate.setText(new SimpleDateFormat("dd.MM.yyyy").format(data));
        textviewTime.setText(new SimpleDateFormat("HH:mm").format(data));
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
        switch (view.getId()) {
            case R.id.textview_datetime_date:
                // The view id is passed as the callback id, so dialogResult knows whether to copy
                // the date part or the time part.
                DialogDate dialogDate = DialogDate.newInstance("Дата", data, R.id.textview_datetime_date);
                dialogDate.setOnResult(dialogResult);
                dialogDate.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_datetime_time:
                DialogTime dialogTime = DialogTime.newInstance("Время", data, R.id.textview_datetime_time);
                dialogTime.setOnResult(dialogResult);
                dialogTime.show(getSupportFragmentManager(), "ID");
                break;
        }
    }

    /**
     * With no changes it closes at once with RESULT_CANCELED. Otherwise "Yes" saves and "No"
     * discards.
     */
    private void showSaveDialog() {
        if (isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Данные изменены")

                    // Указываем сообщение в окне
                    .setMessage("Сохранить?")

                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveData();
                        }
                    })

                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dismissData();
                        }
                    });
            // Создаем окно
            AlertDialog d = builder.create();
            d.show();
        } else
            dismissData();
    }

    /**
     * The connecting dialog stays up until showResult dismisses it, whether the reply succeeds,
     * times out or fails.
     */
    private void saveData() {
        Util.showConnectingDialog(this);
        Util.setConnectingDialogText("Сохранение");
        saveDateTime();
    }

    private void dismissData() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The null check covers a save before onStart. Seconds are set to zero so the value sent
     * matches the minute shown in the UI.
     */
    private void saveDateTime() {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        data.setSeconds(0);
        dataProvider.saveDateTime(data);
    }

    /**
     * Only a reply with the SETT id confirms the save. Timeouts and other failures show a toast
     * and keep the screen open so the user can try again.
     */
    public void showResult(Request request) {
        if (request.getResult() == Request.Result.ok) {
            byte[] buffer = request.getReceiveBuffer();

            try {
                // Skips the 7-byte packet header that makePacket writes, leaving only the CP1251
                // text of the reply.
                String raw = new String(buffer, 7, buffer.length - 7, "Cp1251");
                CSVParser parser = CSVParser.parse(raw, CSVFormat.DEFAULT);
                // Parsing comes before the id check, so an empty reply or one shorter than 7 bytes
                // throws here and is handled by the catch, with no confirmation.
                CSVRecord r = parser.getRecords().get(0);

                switch (request.getId()) {
                    // This is the id DataProvider.saveDateTime sends, so this confirms the save.
                    case Request.ID_SETTINGS:
                        Util.dismissConnectingDialog();
                        Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                        break;

                    // Any other id means the reply isn't the answer to this screen's save. The
                    // dialog is dismissed and the first CSV field is logged.
                    default:
                        Util.dismissConnectingDialog();
                        Log.e(TAG, "Неверный тип запроса: " + r.get(0) + "[" + request.getId() + "]");
                        break;
                }
            } catch (Exception err) {
                // The screen stays open after a parse failure, so the user can save again.
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
            }
        } else if (request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }

    /**
     * Changes only the selected part of the shared Date and keeps the rest. A date pick keeps the
     * hours and minutes, and a time pick keeps the day.
     */
    private OnDialogResult dialogResult = new OnDialogResult() {
        @Override
        public void finish(int type, Object result, int callbackID) {
            isModified = true;
            Date res = (Date) result;
            switch (callbackID) {
                case R.id.textview_datetime_date:
                    // Year, month and day are copied one by one from the dialog's Date, so the
                    // time of day in data is kept.
                    data.setYear(res.getYear());
                    data.setMonth(res.getMonth());
                    data.setDate(res.getDate());
                    break;
                case R.id.textview_datetime_time:
                    data.setHours(res.getHours());
                    data.setMinutes(res.getMinutes());
                    break;
            }
            setViews();
        }
    };
}
