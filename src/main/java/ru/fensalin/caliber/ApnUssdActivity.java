/*
 * Screen for editing five text settings, namely the access point name, user, password and two USSD
 * codes, and sending them to the device. The values live in a string array taken from the intent
 * on first launch and kept, together with the modified flag, in the retained "Data" fragment
 * across recreation. Tapping a field opens a text dialog whose result writes back into the array
 * and redraws the views. Saving passes all five values to the DataProvider, and showResult
 * finishes with RESULT_OK once the reply parses. The receiver and DataProvider are created in
 * onStart and released in onStop.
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ApnUssdActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "ApnUssdActivity";
    /**
     * Indexes 0 to 4 hold the APN, user, password, the "my number" USSD and the balance USSD;
     * setViews, onClick, the dialog callback and saveData all rely on this order and need at least
     * five entries.
     */
    private String[] data;
    TextView textviewApn;
    TextView textviewUser;
    TextView textviewPassword;
    TextView textviewMyNumber;
    TextView textviewBalance;
    private DataProvider dataProvider;
    private BluetoothBroadcastReceiver mReceiver;
    private boolean isModified = false;
    private RetainedFragment retainedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.apn_ussd);
        // The default handler is process-wide, so the check keeps each recreation of the activity
        // from installing yet another CustomExceptionHandler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        textviewApn = (TextView) findViewById(R.id.textview_apn_ussd_apn);
        textviewUser = (TextView) findViewById(R.id.textview_apn_ussd_user);
        textviewPassword = (TextView) findViewById(R.id.textview_apn_ussd_password);
        textviewMyNumber = (TextView) findViewById(R.id.textview_apn_ussd_mynumber);
        textviewBalance = (TextView) findViewById(R.id.textview_apn_ussd_balance);
        retainedFragment =
                (RetainedFragment)getSupportFragmentManager().
                        findFragmentByTag("Data");
        // No fragment under the tag means a first launch: the array comes from the intent and
        // isModified stays false. After recreation, both come from the fragment, where onDestroy
        // stored them.
        if (retainedFragment == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                data = extras.getStringArray("Data");
            }
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(retainedFragment, "Data").
                    commit();
        } else {
            data = (String[]) retainedFragment.getData("Data");
            isModified = (Boolean) retainedFragment.getData("Modified");
        }
        setViews();
        // Fills the custom title requested before setContentView with the device name held by the
        // application object.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView titlebar = (TextView) findViewById(R.id.titlebar);
        titlebar.setText(((CaliberApplication) ApnUssdActivity.this.getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));
        // Created again on each start and unregistered in onStop.
        dataProvider = new DataProvider(this);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mReceiver);
        dataProvider.unregister();
        Util.dismissConnectingDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                showSaveDialog();
                break;
            case R.id.button_save:
                saveData();
                break;
        }
    }

    private void setViews() {
        textviewApn.setText(data[0]);
        textviewUser.setText(data[1]);
        textviewPassword.setText(data[2]);
        textviewMyNumber.setText(data[3]);
        textviewBalance.setText(data[4]);
    }

    /**
     * The tapped view's id selects the title, the current value and the id the dialog hands back,
     * so the result callback knows which slot to update. An unknown id opens an empty dialog with
     * -1, and its result changes no slot but still sets isModified.
     */
    public void onClick(View v) {
        DialogText dialog;
        switch (v.getId()) {
            case R.id.textview_apn_ussd_apn:
                dialog = DialogText.newInstance("APN точка доступа", data[0], R.id.textview_apn_ussd_apn);
                break;
            case R.id.textview_apn_ussd_user:
                dialog = DialogText.newInstance("Имя пользователя", data[1], R.id.textview_apn_ussd_user);
                break;
            case R.id.textview_apn_ussd_password:
                dialog = DialogText.newInstance("Пароль", data[2], R.id.textview_apn_ussd_password);
                break;
            case R.id.textview_apn_ussd_mynumber:
                dialog = DialogText.newInstance("USSD \"Мой номер\"", data[3], R.id.textview_apn_ussd_mynumber);
                break;
            case R.id.textview_apn_ussd_balance:
                dialog = DialogText.newInstance("USSD \"Баланс\"", data[4], R.id.textview_apn_ussd_balance);
                break;
            default:
                dialog = DialogText.newInstance("", "", -1);
        }
        dialog.setOnValidate(new OnValidate() {

            @Override
            public ValidationResult validate(Object data) {
                String val = (String) data;
                // Values up to 24 characters pass: a 24-character string is accepted, and a
                // 25-character one is rejected with this message.
                if (val.length() > 24) {
                    return new ValidationResult(false, "длина не может быть больше 24 символов");
                } else {
                    return new ValidationResult(true);
                }
            }
        });
        dialog.setOnResult(dialogResult);
        dialog.show(getSupportFragmentManager(), "ID");
    }

    /**
     * Any dialog result marks the screen as modified, even if the value did not change, so leaving
     * afterwards brings up the save prompt.
     */
    private OnDialogResult dialogResult = new OnDialogResult() {

        @Override
        public void finish(int type, Object data, int resourceID) {
            isModified = true;
            switch (resourceID) {
                case R.id.textview_apn_ussd_apn:
                    ApnUssdActivity.this.data[0] = (String) data;
                    break;
                case R.id.textview_apn_ussd_user:
                    ApnUssdActivity.this.data[1] = (String) data;
                    break;
                case R.id.textview_apn_ussd_password:
                    ApnUssdActivity.this.data[2] = (String) data;
                    break;
                case R.id.textview_apn_ussd_mynumber:
                    ApnUssdActivity.this.data[3] = (String) data;
                    break;
                case R.id.textview_apn_ussd_balance:
                    ApnUssdActivity.this.data[4] = (String) data;
                    break;
            }
            // Redraws all five fields from the array so each view shows its stored value.
            setViews();
        }

    };

    /**
     * Unchanged data closes as cancelled without asking; otherwise Yes sends the values and No
     * discards them.
     */
    private void showSaveDialog() {
        if (isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Данные изменены").setMessage("Сохранить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveData();
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissData();
                        }
                    });
            AlertDialog d = builder.create();
            d.show();
        } else {
            dismissData();
        }
    }

    /**
     * Shows the progress dialog before sending. The screen closes only when showResult gets an ok
     * reply that parses; on any other outcome the dialog is dismissed and the user stays on the
     * screen.
     */
    private void saveData() {
        Util.showConnectingDialog(this);
        if (dataProvider != null) {
            dataProvider.saveApn(data[0], data[1], data[2], data[3], data[4]);
        } else
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!",
                    Toast.LENGTH_SHORT).show();
    }

    private void dismissData() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void showResult(Request request) {
        CSVParser parser;
        CSVRecord record;

        // Timeouts and other failures only dismiss the progress dialog and show a toast, leaving
        // the edited values in place for another attempt.
        if (request.getResult() == Request.Result.ok) {
            final byte[] buf = request.getReceiveBuffer();
            try {

                final String text;
                // Skips the first 7 bytes of the reply and decodes the rest as Cp1251. A reply
                // shorter than 7 bytes, or one that parses to no record, throws. The catch logs,
                // closes the dialog and tells the user.
                text = new String(buf, 7, buf.length - 7, "Cp1251");
                parser = CSVParser.parse(text, CSVFormat.DEFAULT);
                record = parser.getRecords().get(0);
                // Reaching this line means the reply held at least one CSV record, so the activity
                // reports success to its caller and closes.
                setResult(RESULT_OK);
                finish();
            } catch (Exception err) {
                Log.e(TAG, "ShowResult exception: " + err.getMessage());
                Util.dismissConnectingDialog();
                Toast.makeText(getApplicationContext(), "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();
            }
        } else if (request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса",
                    Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса",
                    Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }
}
