/*
 * Edits one fuel record, a numeric code and a short name, and sends it for saving through
 * DataProvider. The record and its position arrive as Intent extras and are changed through
 * DialogInteger and DialogText, whose results come back in dialogResult. They are kept across
 * recreation by storing them in a RetainedFragment in onDestroy and reading them back in onCreate.
 * Saving shows a connecting dialog and calls dataProvider.saveFuel; the reply arrives later in
 * showResult, which closes the window with RESULT_OK on success. Leaving with changes asks whether
 * to save first, and leaving without saving returns RESULT_CANCELED.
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

/**
 * As an OnShowResult, the activity gets each finished request in showResult; the DataProvider
 * created in onStart is given this activity.
 */
public class FuelActivity extends FragmentActivity implements OnShowResult {

    private final String TAG = "FuelActivity";

    private TextView textviewTitle;         //заголовок
    private TextView textviewID;            //номер ГСМ
    private TextView textviewName;          //наименование

    private Fuel data;                      //редактируемый элемент
    /**
     * Passed unchanged to dataProvider.saveFuel; a negative value makes the record count as
     * modified from the start, and it stays 0 when no extras are given.
     */
    private long index;                     //индекс редактируемого элемента массива данных
    /**
     * Null until the first onStart; a new provider is made on every onStart and unregistered in
     * onStop.
     */
    private DataProvider dataProvider = null; //провайдер данных

    private BluetoothBroadcastReceiver mReceiver;       //для получения сообщений от потоков
    private RetainedFragment retainedFragment;

    /**
     * Decides in showSaveDialog whether leaving asks to save; carried across recreation through
     * the retained fragment.
     */
    private boolean isModified = false;      //Флаг модификации данных

    //ОБРАБОТКА РЕЗУЛЬТАТОВ ДИАЛОГОВОГО ОКНА
    private OnDialogResult dialogResult = new OnDialogResult() {
        @Override
        public void finish(int type, Object result, int callbackID) {

            // Any dialog result marks the record modified, even when the value equals the old one
            // or the callbackID matches no case.
            isModified = true;
            switch (callbackID) {
                case R.id.textview_fuel_id:
                    // callbackID is the view id passed to newInstance in onClick, so it picks the
                    // field; result must be an Integer here and a String below, otherwise the cast
                    // throws.
                    data.setId((int) result);
                    // The title also shows the code, so it is refreshed together with the code
                    // field.
                    textviewTitle.setText("ГСМ " + data.getId());
                    textviewID.setText(String.valueOf(data.getId()));
                    break;
                case R.id.textview_fuel_name:
                    data.setName((String) result);
                    textviewName.setText(data.getName());
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.fuel);

        //включаем собственный обработчик Exception
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // The instanceof check installs the process-wide handler only once, so a recreated
            // activity does not replace it again.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        textviewTitle = (TextView) findViewById(R.id.textview_title);
        textviewID = (TextView) findViewById(R.id.textview_fuel_id);
        textviewName = (TextView) findViewById(R.id.textview_fuel_name);

        // сохраняем элемент данных при изменении конфигурации
        // находим фрагемент по тегу
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
        // если фрагмент не найден, создаем
        if (retainedFragment == null) {

            // создаем элемент
            Bundle bundle = getIntent().getExtras();
            // A missing fragment means a first creation, so the record comes from the launching
            // Intent; without extras index keeps its default 0.
            if (bundle != null) {
                data = bundle.getParcelable("Data");
                index = bundle.getLong("Index");
            }
            // добавляем фрагмент в данную activity
            retainedFragment = new RetainedFragment();
            // Added under the same "Data" tag that is searched above, so after recreation the else
            // branch finds it.
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            // Values written by the previous instance in onDestroy replace the Intent extras, so
            // edits made before a rotation survive; the Long and Boolean casts need all three keys
            // to have been set.
            data = (Fuel) retainedFragment.getData("Data");
            index = (Long) retainedFragment.getData("Index");
            isModified = (Boolean) retainedFragment.getData("Modified");
        }

        //новая запсиь--флаг модификации
        if(index < 0) isModified = true;

        //заполняем View данными
        setViews();

        //подключаем titlebar.xml
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        // The custom title view exists only after setFeatureInt, so it is looked up afterwards.
        TextView titlebar = (TextView) this.findViewById(R.id.titlebar);
        //заголовок окна -- имя устройства
        CaliberApplication application = (CaliberApplication) getApplication();
        titlebar.setText(application.getDeviceName());

    }

    @Override
    protected void onStart() {
        super.onStart();

        //интент фильтр для бродкаста BluetoothBroadcastReceiver
        mReceiver = new BluetoothBroadcastReceiver(this);
        // Bluetooth adapter state changes and the "Thread ended" action both go to the same
        // receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter); //получение сообщения для менеджера подключений
        filter = new IntentFilter("Thread ended");
        registerReceiver(mReceiver, filter);

        //создаем провайдер данных после регистрации BroadcastReceiver
        dataProvider = new DataProvider(this);

    }

    /**
     * Undoes onStart: receiver, provider, and any connecting dialog left open by an unfinished
     * save.
     */
    @Override
    protected void onStop() {
        //отключаем обработчик BluetoothBroadcastReceiver
        unregisterReceiver(mReceiver);

        //отключаем провайдер данных
        dataProvider.unregister();

        //скрываем диалог соединения
        Util.dismissConnectingDialog();

        super.onStop();
    }

    /**
     * Writes the current state on every destroy, including rotation, so the next onCreate can read
     * it from the fragment.
     */
    @Override
    protected void onDestroy() {
        //сохраняем элемент данных при изменении конфигурации
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Index", index);
        retainedFragment.setData("Modified", isModified);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Replaces the default back action so that unsaved changes are not dropped silently.
        showSaveDialog();
    }

    public void onButtonClick(View v) {

        switch (v.getId()) {
            case R.id.button_back:                  //назад
                showSaveDialog();
                break;
            case R.id.button_save:                  //сохранить
                // Saves without asking; the activity stays open until showResult reports success.
                saveData();
                break;
            default:
                break;
        }
    }


    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.textview_fuel_id:
                // Opens an input dialog prefilled with the current code; the view id doubles as
                // callbackID so dialogResult knows which field to set.
                DialogInteger dialogInteger = DialogInteger.newInstance
                        ("Код ГСМ", String.valueOf(data.getId()), v.getId());
                dialogInteger.setOnResult(dialogResult);
                dialogInteger.setOnValidate(new OnValidate() {
                    @Override
                    public OnValidate.ValidationResult validate(Object data) {
                        // The parameter data shadows the field, so inside validate it means the
                        // entered text only.
                        String value = (String) data;

                        // Checks run in order: empty input, then non-numeric text, then range; for
                        // example "abc" fails parsing, "100" fails the 0..99 range and "42"
                        // passes.
                        if (value.length() == 0)
                            return new OnValidate.ValidationResult(false, "пустая строка ввода");

                        int val;
                        try {
                            val = Integer.parseInt(value);
                        } catch (Exception e) {
                            return new OnValidate.ValidationResult(false, "некорректные символы");
                        }

                        if (val < 0 || val > 99)
                            return new OnValidate.ValidationResult(false
                                    , "число должно быть в диапазоне от 0 до 99");

                        return new OnValidate.ValidationResult(true);
                    }
                });
                dialogInteger.show(getSupportFragmentManager(), "");
                break;
            case R.id.textview_fuel_name:
                DialogText dialogText = DialogText.newInstance
                        ("Наименование ГСМ", data.getName(), v.getId());
                dialogText.setOnResult(dialogResult);
                dialogText.setOnValidate(new OnValidate() {
                    @Override
                    public OnValidate.ValidationResult validate(Object data) {
                        String value = (String) data;

                        if (value.length() == 0)
                            return new OnValidate.ValidationResult(false, "пустая строка ввода");

                        // Names longer than four characters are rejected: "ABCD" passes, "ABCDE"
                        // does not.
                        if (value.length() > 4)
                            return new OnValidate.ValidationResult(false
                                    , "Длина текста не может быть больше 4 символов");

                        return new OnValidate.ValidationResult(true);
                    }
                });
                dialogText.show(getSupportFragmentManager(), "");
                break;
        }

    }

    private void showSaveDialog() {

        // With no changes the window closes at once with RESULT_CANCELED; otherwise the user picks
        // Yes to start saving or No to discard.
        if(isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Данные изменены")
                    .setMessage("Сохранить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes only starts the save; the window closes later, from showResult.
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
     * The connecting dialog is shown before the request is sent and is closed in showResult or in
     * onStop.
     */
    private void saveData() {

        //показываем диалог соединения и коннектимся
        Util.showConnectingDialog(this);
        Util.setConnectingDialogText("Сохранение");
        saveFuel();

    }

    private void dismissData() {

        // Discarding reports RESULT_CANCELED to the calling activity.
        setResult(RESULT_CANCELED);
        FuelActivity.this.finish();
    }

    //ДЕЙСТВИЯ
    private void saveFuel() {

        // dataProvider is created in onStart, so this guards calls made before it exists.
        if(dataProvider == null) {
            Toast.makeText(getApplicationContext()
                    , "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        // index tells the provider which element to write; the answer comes back through
        // showResult.
        dataProvider.saveFuel(index, data);
    }

    /**
     * Reads from data only, so it runs after data is restored in onCreate; dialogResult updates
     * single views itself.
     */
    private void setViews() {

        //заголовок
        textviewTitle.setText("ГСМ " + data.getId());

        //код ГСМ
        textviewID.setText(String.valueOf(data.getId()));

        //наименование ГСМ
        textviewName.setText(data.getName());
    }

    @Override
    public void showResult(Request request) {

        //обработчик ответов на запросы модели

        //проверяем результаты выполнения запроса
        if(request.getResult() == Request.Result.ok) {
            byte[] receiveBuffer = request.getReceiveBuffer();
            try {
                // The first 7 bytes of the reply are skipped and the rest decoded as Cp1251; a
                // 10-byte buffer yields 3 characters, and one shorter than 7 throws and is caught
                // below.
                String text = new String(receiveBuffer, 7, receiveBuffer.length-7, "Cp1251");       //LC не учитывается
                CSVParser parser = CSVParser.parse(text, CSVFormat.DEFAULT);
                // Only the first CSV record is read; an empty reply makes get(0) throw, which ends
                // in the catch block, so even a fuel save is then not reported as saved.
                CSVRecord r = parser.getRecords().get(0);

                //обработчик полученных результатов выполнения запросов
                switch (request.getId()) {

                    //СОХРАНИТЬ ДАННЫЕ
                    case Request.ID_FUEL:

                        //закрываем диалог соединения
                        Util.dismissConnectingDialog();

                        //сообщаем о сохранении и закрываем окно
                        Toast.makeText(getApplicationContext(),
                                "Сохранено", Toast.LENGTH_SHORT).show();
                        // Only Request.ID_FUEL reports RESULT_OK and closes the window. Any other id
                        // is logged and the editor stays open.
                        setResult(RESULT_OK);
                        finish();

                        break;

                    //ЗАПРОС НЕ ОПОЗНАН
                    default:

                        //закрываем диалог соединения
                        Util.dismissConnectingDialog();

                        //сообщение в лог
                        Log.e(TAG, "Неверный тип запроса: " + r.get(0) + "["
                                + request.getId() + "]");

                        break;
                }
            } catch (Exception e) {

                //закрываем диалог соединения
                Util.dismissConnectingDialog();

                // A decode or parse failure only dismisses the dialog and logs; the activity stays
                // open and no result is set.
                Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
            }
        } else if(request.getResult() == Request.Result.timeout){
            // Timeout and other failures leave the editor open with its changes, so the user can
            // try saving again.
            Toast.makeText(getApplicationContext(),
                    "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(),
                    "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }

    }


}
