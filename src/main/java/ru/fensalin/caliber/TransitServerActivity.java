/*
 * Edits one transit server's address and port and asks the data provider to save it. The record
 * comes from a parcelable intent extra on first creation. Across recreation it is kept, with the
 * modified flag, in a retained fragment found by tag. Tapping a field opens a validated input
 * dialog, and its result callback writes the field, marks the record modified and redraws the
 * views. Leaving with unsaved edits asks whether to save, and the activity finishes with RESULT_OK
 * only when showResult gets an ok reply to the transit server request.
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

/**
 * Implements OnShowResult so that request outcomes come back through showResult.
 */
public class TransitServerActivity extends FragmentActivity implements OnShowResult {

    private final String TAG = "TransServerActivity";
    /**
     * True once any field has been edited, or from the start for a record with a negative index;
     * it decides whether leaving asks to save.
     */
    private boolean isModified = false;
    /**
     * Set just before the provider is unregistered after a successful save, so onStop does not
     * unregister it a second time.
     */
    private boolean isUnregistered = false;
    private BluetoothBroadcastReceiver mReceiver;
    private RetainedFragment retainedFragment;
    private TransitServerData data;
    private DataProvider dataProvider;
    private TextView textviewTitle;
    private TextView textviewAddress;
    private TextView textviewPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, or the window rejects
        // the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.transit_server);

        // The handler is installed only when the current default is not already a
        // CustomExceptionHandler, so reopening this screen does not install it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));

        textviewTitle = (TextView) findViewById(R.id.textview_title);
        textviewAddress = (TextView) findViewById(R.id.textview_transit_address);
        textviewPort = (TextView) findViewById(R.id.textview_transit_port);

        // A fragment with tag Data exists only after recreation; if it is missing this is a fresh
        // start, and the record is taken from the intent extras.
        retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
        if(retainedFragment == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                data = (TransitServerData)extras.getParcelable("Data");
            }
            retainedFragment = new RetainedFragment();
            // The new fragment stays empty until onDestroy stores the current record and flag in
            // it.
            getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
        } else {
            data = (TransitServerData)retainedFragment.getData("Data");
            // This unboxing cast relies on onDestroy having stored Modified before the activity
            // was recreated.
            isModified = (Boolean) retainedFragment.getData("Modified");
        }

        // A negative index marks a record not yet on the device, so it counts as unsaved even
        // without edits.
        if(data.index < 0)
            isModified = true;

        setViews();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView txtTitle = (TextView) findViewById(R.id.titlebar);
        txtTitle.setText(((CaliberApplication) getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        mReceiver = new BluetoothBroadcastReceiver(this);
        // One receiver instance handles both Bluetooth state changes and the "Thread ended"
        // broadcast, and onStop unregisters it.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));

        // A new provider is built on every start to match the unregister in onStop.
        dataProvider = new DataProvider(this);
    }

    @Override
    protected void onStop() {
        // Skipped when showResult has already unregistered the provider after a save.
        if(!isUnregistered)
            dataProvider.unregister();
        unregisterReceiver(mReceiver);
        // Closes any save progress dialog so that it does not outlive the visible activity.
        Util.dismissConnectingDialog();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Hands the edited record and flag to the retained fragment so that onCreate can restore
        // them after a configuration change.
        retainedFragment.setData("Data", data);
        retainedFragment.setData("Modified", isModified);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    /**
     * Save skips the prompt and goes straight to the provider, while back takes the same path as
     * the hardware back key.
     */
    public void onButtonClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.button_back:
                showSaveDialog();
                break;
            case R.id.button_save:
                saveData();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the view id into the dialog so that dialogResult can tell which field the returned
     * value belongs to.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.textview_transit_address: {
                DialogText dialogText = DialogText.newInstance("Адрес", data.address, view.getId());
                dialogText.setOnResult(dialogResult);
                dialogText.setOnValidate(new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        // Accepts 1 to 31 characters, so a 32-character address is rejected with
                        // the length message.
                        String value = (String)data;
                        if(value.length() == 0)
                            return new ValidationResult(false, "пустая строка ввода");
                        if(value.length() > 31)
                            return new ValidationResult(false, "число символов не может быть больше 31");
                        return new ValidationResult(true);
                    }
                });
                dialogText.show(getSupportFragmentManager(), "");
                break;
            }
            case R.id.textview_transit_port: {
                DialogInteger dialogInteger = DialogInteger.newInstance("Порт", String.valueOf(data.port), view.getId());
                dialogInteger.setOnResult(dialogResult);
                dialogInteger.setOnValidate(new OnValidate() {
                    @Override
                    public ValidationResult validate(Object data) {
                        String value = (String)data;
                        if(value.length() == 0)
                            return new ValidationResult(false, "пустая строка ввода");
                        int valueInt;
                        try {
                            // Text such as "80a" fails here and is caught; a value that parses,
                            // such as 70000, then fails the 0 to 65535 check.
                            valueInt = Integer.parseInt((String) data);
                        }
                        catch(Exception e) {
                            return new ValidationResult(false, "некорректные символы");
                        }
                        if(valueInt < 0 || valueInt > 65535)
                            return new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");
                        return new ValidationResult(true);
                    }
                });
                dialogInteger.show(getSupportFragmentManager(), "");
                break;
            }
            default:
                break;
        }
    }

    private void showSaveDialog() {
        // With no edits the screen closes at once with RESULT_CANCELED; otherwise Yes saves and No
        // discards.
        if(isModified) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Данные изменены")
                    .setMessage("Сохранить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saving does not finish the activity here; that happens in showResult
                            // after a successful reply.
                            saveData();
                        }})
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissData();
                        }});

            AlertDialog d = builder.create();
            d.show();
        } else
            dismissData();
    }

    private void saveData() {
        // Uses the default ten-second progress dialog, which showResult or its own timer closes.
        Util.showConnectingDialog(this);
        Util.setConnectingDialogText("Сохранение");
        saveServer();
    }

    private void dismissData() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void saveServer() {
        // dataProvider is assigned in onStart and never cleared, so it is null only if a save runs
        // before the first onStart; the progress dialog then stays up until its timer runs out.
        if (dataProvider != null)
            dataProvider.saveTransitServer(data);
        else
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
    }

    private void setViews() {
        // The index is zero-based, so index 0 is shown as "Сервер №1".
        if(data.index < 0)
            textviewTitle.setText("Новый сервер");
        else
            textviewTitle.setText("Сервер №" + (data.index + 1));
        textviewAddress.setText(data.address);
        textviewPort.setText(String.valueOf(data.port));
    }

    /**
     * Both input dialogs share this callback. Every result marks the record modified, even when
     * the value is unchanged.
     */
    private OnDialogResult dialogResult = new OnDialogResult() {
        @Override
        public void finish(int type, Object data, int id) {
            isModified = true;
            switch (id) {
                case R.id.textview_transit_address:
                    // The outer field must be qualified because the parameter named data hides it.
                    TransitServerActivity.this.data.address = (String)data;
                    break;
                case R.id.textview_transit_port:
                    // Unboxes the dialog's Integer and widens it into the long port field.
                    TransitServerActivity.this.data.port = (Integer)data;
                    break;
                default:
                    break;
            }
            setViews();
        }
    };

    @Override
    public void showResult(Request request) {
        // A timeout or any other non-ok result closes the progress dialog and keeps the screen
        // open with the edits intact.
        if(request.getResult() == Request.Result.timeout) {
            Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
            return;
        } else if (request.getResult() != Request.Result.ok) {
            Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
            Util.dismissConnectingDialog();
            return;
        }
        switch(request.getId()) {
            // сохранение транзитного сервера
            case Request.ID_TRANSIT_SERVER: {
                Util.dismissConnectingDialog();
                Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                // The flag is set before unregistering so that the onStop caused by finish skips a
                // second unregister.
                isUnregistered = true;
                dataProvider.unregister();
                finish();
                break;
            }
            default:
                // Any other request id is only logged, and the activity stays open.
                Util.dismissConnectingDialog();
                Log.e(TAG, "Неверный тип запроса: [" + request.getId() + "]");
                break;
        }
    }
}
