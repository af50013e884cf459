/*
 * Shows GSM modem statistics in 46 text fields and refreshes them every two seconds while the
 * screen is visible. onCreate binds the fields and takes the starting string array from the
 * launching intent's extras or, when a fragment tagged "Data" already exists, from that fragment;
 * onDestroy writes the current array back into it. onStart creates a DataProvider with this
 * activity, which implements OnShowResult, and starts a timer that calls fetchModem; onStop
 * unregisters the provider and cancels the timer. showResult parses modem packets with
 * GsmStatParser into the shared data array and repaints the fields through setViews.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ModemStateActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "ModemStateActivity"; // Имя компонента для журнала
    /**
     * Slot i shows data[i]; the array length of 46 set in onCreate decides how many values are
     * displayed.
     */
    private TextView[] textViews; // Ссылки на поля отображения данных
    /**
     * Stays null until the intent, the retained fragment or a parsed packet supplies it; replaced
     * as a whole on each successful parse.
     */
    private String[] data; // Данные полученные от таблицы
    private RetainedFragment retainedFragment; // Объект-фрагмент для хранения в нём данных
    private DataProvider dataProvider; // Поставщик данных
    private Timer updateTimer; // Таймер получения данных

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // Включить пользовательский заголовок
        setContentView(R.layout.modem_state);

        // Установить обработчик необработанных исключений по умолчанию
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // The instanceof check installs the handler only once per process, so recreating the
            // activity does not wrap or replace it.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }
        
        // Инициализировать ссылки на компоненты
        textViews = new TextView[46];
        // Slot i holds the view whose id ends in i+1; setViews relies on this order to match each
        // view with the same index in data.
        textViews[0] = (TextView) findViewById(R.id.textview_modemstate_1);
        textViews[1] = (TextView) findViewById(R.id.textview_modemstate_2);
        textViews[2] = (TextView) findViewById(R.id.textview_modemstate_3);
        textViews[3] = (TextView) findViewById(R.id.textview_modemstate_4);
        textViews[4] = (TextView) findViewById(R.id.textview_modemstate_5);
        textViews[5] = (TextView) findViewById(R.id.textview_modemstate_6);
        textViews[6] = (TextView) findViewById(R.id.textview_modemstate_7);
        textViews[7] = (TextView) findViewById(R.id.textview_modemstate_8);
        textViews[8] = (TextView) findViewById(R.id.textview_modemstate_9);
        textViews[9] = (TextView) findViewById(R.id.textview_modemstate_10);
        textViews[10] = (TextView) findViewById(R.id.textview_modemstate_11);
        textViews[11] = (TextView) findViewById(R.id.textview_modemstate_12);
        textViews[12] = (TextView) findViewById(R.id.textview_modemstate_13);
        textViews[13] = (TextView) findViewById(R.id.textview_modemstate_14);
        textViews[14] = (TextView) findViewById(R.id.textview_modemstate_15);
        textViews[15] = (TextView) findViewById(R.id.textview_modemstate_16);
        textViews[16] = (TextView) findViewById(R.id.textview_modemstate_17);
        textViews[17] = (TextView) findViewById(R.id.textview_modemstate_18);
        textViews[18] = (TextView) findViewById(R.id.textview_modemstate_19);
        textViews[19] = (TextView) findViewById(R.id.textview_modemstate_20);
        textViews[20] = (TextView) findViewById(R.id.textview_modemstate_21);
        textViews[21] = (TextView) findViewById(R.id.textview_modemstate_22);
        textViews[22] = (TextView) findViewById(R.id.textview_modemstate_23);
        textViews[23] = (TextView) findViewById(R.id.textview_modemstate_24);
        textViews[24] = (TextView) findViewById(R.id.textview_modemstate_25);
        textViews[25] = (TextView) findViewById(R.id.textview_modemstate_26);
        textViews[26] = (TextView) findViewById(R.id.textview_modemstate_27);
        textViews[27] = (TextView) findViewById(R.id.textview_modemstate_28);
        textViews[28] = (TextView) findViewById(R.id.textview_modemstate_29);
        textViews[29] = (TextView) findViewById(R.id.textview_modemstate_30);
        textViews[30] = (TextView) findViewById(R.id.textview_modemstate_31);
        textViews[31] = (TextView) findViewById(R.id.textview_modemstate_32);
        textViews[32] = (TextView) findViewById(R.id.textview_modemstate_33);
        textViews[33] = (TextView) findViewById(R.id.textview_modemstate_34);
        textViews[34] = (TextView) findViewById(R.id.textview_modemstate_35);
        textViews[35] = (TextView) findViewById(R.id.textview_modemstate_36);
        textViews[36] = (TextView) findViewById(R.id.textview_modemstate_37);
        textViews[37] = (TextView) findViewById(R.id.textview_modemstate_38);
        textViews[38] = (TextView) findViewById(R.id.textview_modemstate_39);
        textViews[39] = (TextView) findViewById(R.id.textview_modemstate_40);
        textViews[40] = (TextView) findViewById(R.id.textview_modemstate_41);
        textViews[41] = (TextView) findViewById(R.id.textview_modemstate_42);
        textViews[42] = (TextView) findViewById(R.id.textview_modemstate_43);
        textViews[43] = (TextView) findViewById(R.id.textview_modemstate_44);
        textViews[44] = (TextView) findViewById(R.id.textview_modemstate_45);
        textViews[45] = (TextView) findViewById(R.id.textview_modemstate_46);
        
        // Ссылка на объект-фрагмент для хранения данных
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
        // A null lookup means no fragment has been added under tag "Data" yet, so the starting
        // data comes from the intent instead.
        if (retainedFragment == null) {
            Bundle extras = getIntent().getExtras(); // Получить данные, переданные в интенте
            if (extras != null) {
                // Bundle.getStringArray returns null for a missing key, in which case data stays
                // null and setViews leaves the layout text untouched.
                data = extras.getStringArray("Data"); // Получить данные таблицы из пришедших данных
            }
            // Создать фрагмент и присоединить его к активности
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            // Получить из фрагмента данные
            data = (String[]) retainedFragment.getData("Data");
        }
        setViews(); // Разместить полученные данные на соответствующие представления

        // Заменить заголовок на экране
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView) findViewById(R.id.titlebar)).setText(((CaliberApplication) getApplication()).getDeviceName());
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Создать поставщика данных
        dataProvider = new DataProvider(this);

        // The second argument makes the timer a daemon thread, so it does not keep the process
        // alive; run executes on that background thread, not the UI thread.
        updateTimer = new Timer("UpdateTimer", true);
        // First fetch after 2000 ms, then every 2000 ms until onStop cancels the timer.
        updateTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                fetchModem();
            }
        }, 2000, 2000);
    }

    @Override
    protected void onStop() {
        Util.dismissConnectingDialog();
        // Отменить регистрацию поставщика данных
        dataProvider.unregister();
        // A cancelled Timer cannot schedule again, so onStart builds a new one on every start;
        // purge drops the cancelled task from its queue.
        updateTimer.cancel();
        updateTimer.purge();
        super.onStop();
    }

    /**
     * The key "Data" must match the one read in onCreate; the stored array is the latest parsed
     * packet or intent data, possibly null.
     */
    @Override
    protected void onDestroy() {
        // При уничтожении активности сохранить данные таблицы во фрагменте
        retainedFragment.setData("Data", data);
        super.onDestroy();
    }


    // Разместить данные по соответствующим представлениям
    private void setViews() {
        // With no data the fields keep whatever they already show.
        if (data == null)
            return;
        // Walks all 46 views, not the data length: a 40-element array fills fields 0 to 39 and
        // clears 40 to 45, null entries become empty text, and entries past index 45 are ignored.
        for (int i = 0; i < textViews.length; i++) {
            String text = "";
            if (i < this.data.length && this.data[i] != null) 
                text = this.data[i];
            textViews[i].setText(text);
        }
    }

    // Обработчик нажатий на кнопки
    public void onButtonClick(View v) {
        // Only the back button is handled; clicks from any other view fall through with no effect.
        switch (v.getId()) {
            case R.id.button_back:
                // Пометить результат как cancelled
                setResult(Activity.RESULT_CANCELED);
                finish(); // Закончить работу
                break;
            default:
                break;
        }
    }
    
    private void fetchModem() {
        // dataProvider is assigned in onStart before the timer is scheduled; this guard covers a
        // tick that finds it unset.
        if (dataProvider == null) {
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
            return;
        }
        dataProvider.fetchModem();
    }

    @Override
    public void showResult(Request request) {
        // Three outcomes: ok parses the reply, timeout and any other result show a short toast and
        // dismiss the connecting dialog.
        if (request.getResult() == Request.Result.ok) {
            byte[] buffer = request.getReceiveBuffer();
            try {
                switch (request.getId()) {
                    case Request.ID_MODEM: // статистика GSM
                        // A packet without GSM statistics leaves both data and the fields at their
                        // previous values.
                        if (!GsmStatParser.hasGsmStat(buffer)) // в пакете нет статистики GSM
                            break;
                        // If parse throws, data keeps its old value because the assignment never
                        // happens; the exception is logged below.
                        data = GsmStatParser.parse(buffer);
                        setViews();
                        break;
                    default:
                        // Any request id other than the modem one is only logged with its id and
                        // closes the connecting dialog.
                        Util.dismissConnectingDialog();
                        Log.e(TAG, "Неизвестный тип пакета [" + request.getId() + "]");
                }
            } catch (Exception e) {
                // Catches parse or display failures so a bad packet is logged instead of reaching
                // the default uncaught exception handler.
                Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult Exception: " + e.getMessage(), e);
            }
        } else if (request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
        }
    }
    
}
