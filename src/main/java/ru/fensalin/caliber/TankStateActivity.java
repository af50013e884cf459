/*
 * Shows and edits the state of one tank, held as a long array that comes from the launching intent
 * or, after recreation, from a retained fragment. While the screen is started, a timer asks
 * DataProvider for the tank state every two seconds, and each reply reaches showResult, which
 * refreshes the fields unless the user has edited something. Tapping a field opens a validated
 * integer or decimal dialog whose result is written back into the array through dialogResult.
 * Saving shows a waiting dialog and sends the array; the reply to that request closes the screen
 * with RESULT_OK. Leaving without changes, or declining to save, closes it with RESULT_CANCELED.
 */
package ru.fensalin.caliber;

import android.app.Activity;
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

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class TankStateActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "TankStateActivity";

    /**
     * Created and registered in onStart and unregistered in onStop, so a registration never
     * outlives a started period.
     */
    private BluetoothBroadcastReceiver mReceiver;
    /**
     * Keeps data and isModified across recreation; onDestroy stores them under the keys "Data" and
     * "Modified", and onCreate reads them back.
     */
    private RetainedFragment retainedFragment;

    private TextView textviewTitle;
    private TextView textviewVolume;
    private TextView textviewLevel;
    private TextView textviewDensity;
    private TextView textviewTemperature;
    private TextView textviewWater;

    /**
     * A cancelled Timer cannot be scheduled again, so onStart builds a new one each time and
     * onStop cancels it.
     */
    private Timer updateTimer;

    /**
     * Layout: [0] tank number shown in the title, [1] volume, [2] level, [3] density times 10000,
     * [4] temperature times 10, [5] water level, [6] id passed to each poll.
     */
    private long[] data;

    /**
     * Set by every dialog result, even when the value is unchanged. It stops polling replies from
     * overwriting edits and makes leaving the screen ask about saving.
     */
    private boolean isModified = false;
    /**
     * Set just before the save request. While true, a successful reply to the save request is
     * taken as the save confirmation.
     */
    private boolean isSaving = false;

    /**
     * Built in onStart, so it is null until the first start; saveTankState and fetchTankState
     * check for that.
     */
    private DataProvider dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; the custom title layout itself is applied at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.tank_state);

        // The check installs the handler once, instead of wrapping it again on every recreation of
        // this activity.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        textviewTitle = (TextView) findViewById(R.id.textview_tank_state_title);

        textviewVolume = (TextView) findViewById(R.id.textview_tank_state_volume_current);

        textviewLevel = (TextView) findViewById(R.id.textview_tank_state_level);

        textviewDensity = (TextView) findViewById(R.id.textview_tank_state_density);

        textviewTemperature = (TextView) findViewById(R.id.textview_tank_state_temperature);

        textviewWater = (TextView) findViewById(R.id.textview_tank_state_water);

        // The fragment is found only when the activity is being recreated; on first launch the
        // array is read from the intent extras instead.
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
        if (retainedFragment == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                data = extras.getLongArray("Data");
            }
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            data = (long[]) retainedFragment.getData("Data");
            // Unboxes the value that onDestroy stored, so it relies on both keys having been set
            // together.
            isModified = (Boolean) retainedFragment.getData("Modified");
        }

        setViews();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView) this.findViewById(R.id.titlebar)).setText(((CaliberApplication) getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same receiver listens both for Bluetooth adapter state changes and for the "Thread
        // ended" broadcast.
        final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(mReceiver, intentFilter);
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        dataProvider = new DataProvider(this);

        // Daemon timer: the first poll runs after 2000 ms, then one every 2000 ms, on the timer's
        // own thread. data[6] is read on each run, so an id updated by a reply is used on the next
        // poll.
        updateTimer = new Timer("UpdateTimer", true);
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchTankState((int) data[6]);
            }
        }, 2000, 2000);
    }

    @Override
    protected void onStop() {
        // Tears down what onStart set up, and also dismisses any waiting dialog left open by a
        // pending request.
        unregisterReceiver(mReceiver);
        dataProvider.unregister();
        Util.dismissConnectingDialog();
        updateTimer.cancel();
        updateTimer.purge();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stores the current values so the next onCreate restores the edits and the modified flag
        // instead of reloading the intent extras.
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the save prompt instead of closing the screen directly.
        showSaveDialog();
    }

    /**
     * Dispatches the two buttons by view id; other ids are ignored.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                // пользователь нажал кнопку возврата
                // проверим, есть ли изменения, сохранить?
                showSaveDialog();
                break;
            case R.id.button_save:
                // пользователь нажал кнопку сохранения
                // индикация, сохранение на устройстве, пометить сохраненное, вернуть положительный результат
                saveData();
                break;
            default:
                break;
        }
    }

    /**
     * Receives values from the edit dialogs. TYPE_INTEGER carries an Integer, TYPE_DECIMAL a Float, and
     * callbackID is the id of the edited view.
     */
    private OnDialogResult dialogResult = new OnDialogResult() {
        // Writes the edited value into the slot chosen by callbackID, then redraws all fields from
        // the array.
        public void finish(int type, Object data, int callbackID) {
            isModified = true;
            switch (type) {
                case OnDialogResult.TYPE_INTEGER:
                    int resInt = (Integer) data;
                    switch (callbackID) {
                        case R.id.textview_tank_state_volume_current:
                            // Index 1: volume. Index 2 below is the level and index 5 the water
                            // level; all three are stored as entered.
                            TankStateActivity.this.data[1] = resInt;
                            break;
                        case R.id.textview_tank_state_level:
                            TankStateActivity.this.data[2] = resInt;
                            break;
                        case R.id.textview_tank_state_water:
                            TankStateActivity.this.data[5] = resInt;
                            break;
                        default:
                            break;
                    }
                    break;
                case OnDialogResult.TYPE_DECIMAL:
                    float resFloat = (Float) data;
                    switch (callbackID) {
                        case R.id.textview_tank_state_density:
                            // Stored as a scaled integer, rounded. For example, 0.8543 becomes 8543.
                            TankStateActivity.this.data[3] = Math.round(resFloat * 10000);
                            break;
                        case R.id.textview_tank_state_temperature:
                            // Stored times ten and rounded. For example, -12.3 becomes -123.
                            TankStateActivity.this.data[4] = Math.round(resFloat * 10);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            setViews();
        }
    };

    /**
     * Opens an edit dialog for the tapped field, prefilled with its current value, together with a
     * validator that rejects empty input, text that does not parse, and values outside the field's
     * range. All dialogs report to dialogResult.
     */
    public void onClick(View v) {
        OnValidate validate;
        DialogDecimal dialogDecimal;
        DialogInteger dialogInteger;
        switch (v.getId()) {
            case R.id.textview_tank_state_volume_current:
                // Volume accepts whole numbers from 0 to 524287.
                dialogInteger = DialogInteger.newInstance("Текущий объем, л", String.valueOf(data[1]), v.getId());
                validate = new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String t = (String) data;
                        if (t.length() == 0) {
                            return new ValidationResult(false, "пустая строка ввода");
                        } else {
                            int r;
                            try {
                                r = Integer.parseInt(t);
                            } catch (Exception e) {
                                return new ValidationResult(false, "допустимы только цифры");
                            }
                            if (r < 0 | r > 524287) {
                                return new ValidationResult(false, "число должно быть в диапазоне от 0 до 524287");
                            } else {
                                return new ValidationResult(true);
                            }
                        }
                    }
                };
                dialogInteger.setOnValidate(validate);
                dialogInteger.setOnResult(dialogResult);
                // Every dialog is shown under the same fragment tag "ID".
                dialogInteger.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_tank_state_level:
                // Level accepts whole numbers from 0 to 32000.
                dialogInteger = DialogInteger.newInstance("Уровень, мм", String.valueOf(data[2]), v.getId());
                validate = new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String t = (String) data;
                        if (t.length() == 0) {
                            return new ValidationResult(false, "пустая строка ввода");
                        } else {
                            int r;
                            try {
                                r = Integer.parseInt(t);
                            } catch (Exception e) {
                                return new ValidationResult(false, "допустимы только цифры");
                            }
                            if (r < 0 | r > 32000) {
                                return new ValidationResult(false, "число должно быть в диапазоне от 0 до 32000");
                            } else {
                                return new ValidationResult(true);
                            }
                        }
                    }
                };
                dialogInteger.setOnValidate(validate);
                dialogInteger.setOnResult(dialogResult);
                dialogInteger.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_tank_state_density:
                // The stored value is shown divided by 10000, so 8543 is prefilled as "0.8543".
                // Accepted values run from 0 to 1.
                dialogDecimal = DialogDecimal.newInstance("Плотность, кг/м", String.valueOf(((float) data[3]) / 10000), v.getId());
                validate = new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String t = (String) data;
                        if (t.length() == 0) {
                            return new ValidationResult(false, "пустая строка ввода");
                        } else {
                            float r;
                            try {
                                r = Float.parseFloat(t);
                            } catch (Exception e) {
                                return new ValidationResult(false, "допустимы только цифры");
                            }
                            if (r < 0 | r > 1) {
                                return new ValidationResult(false, "число должно быть в диапазоне от 0 до 1.0");
                            } else {
                                return new ValidationResult(true);
                            }
                        }
                    }
                };
                dialogDecimal.setOnValidate(validate);
                dialogDecimal.setOnResult(dialogResult);
                dialogDecimal.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_tank_state_temperature:
                // The stored value is shown divided by 10, so -123 is prefilled as "-12.3".
                // Accepted values run from -60 to 60.
                dialogDecimal = DialogDecimal.newInstance("Температура", String.valueOf(((float) data[4]) / 10), v.getId());
                validate = new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String t = (String) data;
                        if (t.length() == 0) {
                            return new ValidationResult(false, "пустая строка ввода");
                        } else {
                            float r;
                            try {
                                r = Float.parseFloat(t);
                            } catch (Exception e) {
                                return new ValidationResult(false, "допустимы только цифры");
                            }
                            if (r < -60 | r > 60) {
                                return new ValidationResult(false, "число должно быть в диапазоне от -60 до +60");
                            } else {
                                return new ValidationResult(true);
                            }
                        }
                    }
                };
                dialogDecimal.setOnValidate(validate);
                dialogDecimal.setOnResult(dialogResult);
                dialogDecimal.show(getSupportFragmentManager(), "ID");
                break;
            case R.id.textview_tank_state_water:
                // Water level accepts whole numbers from 0 to 255.
                dialogInteger = DialogInteger.newInstance("Уровень воды, мм", String.valueOf(data[5]), v.getId());
                validate = new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String t = (String) data;
                        if (t.length() == 0) {
                            return new ValidationResult(false, "пустая строка ввода");
                        } else {
                            int r;
                            try {
                                r = Integer.parseInt(t);
                            } catch (Exception e) {
                                return new ValidationResult(false, "допустимы только цифры");
                            }
                            if (r < 0 | r > 255) {
                                return new ValidationResult(false, "число должно быть в диапазоне от 0 до 255");
                            } else {
                                return new ValidationResult(true);
                            }
                        }
                    }
                };
                dialogInteger.setOnValidate(validate);
                dialogInteger.setOnResult(dialogResult);
                dialogInteger.show(getSupportFragmentManager(), "ID");
                break;
            default:
                break;
        }
    }

    /**
     * Asks about saving only when something was edited. "Yes" saves and waits for the device's
     * reply; "No", or no edits, closes the screen with RESULT_CANCELED.
     */
    private void showSaveDialog() {
        if (isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TankStateActivity.this);
            builder.setTitle("Данные изменены")
                    .setMessage("Сохранить?")
                    .setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    saveData();
                                }
                            })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
     * isSaving is set before the request is sent, so that showResult can recognise the reply. The
     * waiting dialog stays up until showResult dismisses it.
     */
    private void saveData() {
        // индикация ожидания
        Util.showConnectingDialog(TankStateActivity.this);
        Util.setConnectingDialogText("Сохранение");
        isSaving = true;
        // сохраняем на устройстве
        saveTankState();
    }

    private void dismissData() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Sends the whole array, including unedited fields. The outcome arrives later through
     * showResult, not from this call.
     */
    private void saveTankState() {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.saveTankState(data);
    }

    /**
     * Called from the update timer's thread, not from the UI thread.
     */
    private void fetchTankState(int tankID) {
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchTankState(tankID);
    }

    /**
     * Redraws every field from the array. Density uses four decimals and temperature one, for
     * example 8543 gives "0.8543" and -123 gives "-12.3". String.format uses the default locale,
     * so the decimal separator can be a comma.
     */
    private void setViews() {
        textviewTitle.setText("Состояние резервуара №" + data[0]);
        textviewVolume.setText(String.valueOf(data[1]));
        textviewLevel.setText(String.valueOf(data[2]));
        textviewDensity.setText(String.format("%.4f", (float) data[3] / 10000));
        textviewTemperature.setText(String.format("%.1f", (float) data[4] / 10));
        textviewWater.setText(String.valueOf(data[5]));
    }

    /**
     * For a successful request, skips the first 7 bytes of the reply, decodes the rest as Cp1251,
     * and takes the first CSV record. Any exception while doing so, such as a short buffer, a
     * missing field or a bad number, dismisses the waiting dialog and is only logged.
     */
    public void showResult(Request request) {
        if (request.getResult() == Request.Result.ok) {
            byte rawData[] = request.getReceiveBuffer();
            try {
                String text = new String(rawData, 7, rawData.length - 7, "Cp1251");

                CSVParser parser = CSVParser.parse(text, CSVFormat.DEFAULT);
                CSVRecord r = parser.getRecords().get(0);

                switch (request.getId()) {
                    case Request.ID_TANK_STATE:
                        // Dismisses the waiting dialog for every tank-state reply, polls included.
                        Util.dismissConnectingDialog();
                        // While saving, the reply to the save request itself (the one sent with
                        // values after the tank number) ends the screen with RESULT_OK, and its
                        // fields are not read; a polling reply is not a confirmation.
                        if (isSaving && new String(request.getSendBuffer(), 7, request.getSendBuffer().length - 7, "Cp1251").contains(",")) {
                            isSaving = false;
                            Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (!isModified) {
                            data[1] = Long.parseLong(r.get(1), 16);
                            data[2] = Long.parseLong(r.get(2), 16);
                            data[3] = Long.parseLong(r.get(3), 16);
                            data[4] = Long.parseLong(r.get(4));
                            data[5] = Long.parseLong(r.get(5), 16);
                            // The id is the text after the first space in field 0, trimmed, with
                            // one leading and one trailing quote removed. For example, `A "12"`
                            // gives 12. If there is no space, substring throws and the catch below
                            // handles it.
                            data[6] = Long.parseLong(r.get(0).substring(r.get(0).indexOf(" "), r.get(0).length()).trim().replaceAll("^\"|\"$", ""));
                            setViews();
                        }
                        break;
                    default:
                        Util.dismissConnectingDialog();
                        Log.e(TAG, "Неверный тип запроса: " + r.get(0) + "[" + request.getId() + "]");
                        break;
                }
            } catch (Exception err) {
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
            }
        } else if (request.getResult() == Request.Result.timeout) {
            Toast t = Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT);
            t.show();
            Util.dismissConnectingDialog();
        } else {
            Toast t = Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT);
            t.show();
            Util.dismissConnectingDialog();
        }
    }
}
