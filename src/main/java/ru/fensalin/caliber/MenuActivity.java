/*
 * Main menu screen for a Bluetooth-linked device, backed by a DataProvider that exists only
 * between onStart and onStop. Choosing a menu entry either opens another list or settings screen,
 * or, for the office entry, sends a request whose reply comes back through showResult. That reply
 * is decoded from Cp1251 text as CSV and passed to the office screen. Leaving the menu always goes
 * through a confirmation dialog. The commit request it sends either ends the activity with
 * RESULT_OK when the commit reply arrives, or with RESULT_CANCELED when the wait dialog is
 * cancelled. The Bluetooth device is kept across recreation in a retained fragment under the tag
 * "Data".
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Receives request outcomes through OnShowResult, so showResult is where every office and commit
 * reply is handled.
 */
public class MenuActivity extends FragmentActivity implements OnShowResult {
    private final String TAG = "MenuActivity";
    /**
     * Null until the first onStart; a new instance is built on each onStart, which is why
     * fetchOffice and commitChanges check for null first.
     */
    private DataProvider dataProvider;
    /**
     * Read back from the retained fragment on recreation and written to it again in onDestroy.
     */
    private BluetoothDevice device;
    private RetainedFragment retainedFragment;
    private BluetoothBroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.menu_main);

        // Installs the handler only when it is not already the default, so recreating the activity
        // does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction;

        // Finding the fragment by tag tells a fresh start from a recreation; only in the second
        // case is there a saved device to restore.
        retainedFragment = (RetainedFragment) manager.findFragmentByTag("Data");

        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            transaction = manager.beginTransaction();
            transaction.add(retainedFragment, "Data");
            transaction.commit();
        } else {
            device = (BluetoothDevice) retainedFragment.getData("Data");
        }

        // The order of these items must match the positions handled in the item click listener,
        // where 0 is the office and 8 is the settings.
        String[] menuItemsName = new String[] {
                "Офис",
                "Пользователи",
                "ТРК",
                "Резервуары",
                "ГСМ",
                "Отливы",
                "События",
                "Приходы",
                "Настройки"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.menu_list_item, menuItemsName);
        ListView listView = (ListView) findViewById(R.id.listview_menuactivity_menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        // The custom title layout is applied after setContentView, and requestWindowFeature above
        // had to run before it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView) findViewById(R.id.titlebar)).setText(((CaliberApplication)getApplication()).getDeviceName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Provider and receiver are created here and released in onStop, so each visible period
        // gets its own pair.
        dataProvider = new DataProvider(this);
        mReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mReceiver, new IntentFilter("Thread ended"));
    }

    @Override
    protected void onStop() {
        // Release happens before super.onStop and also closes any wait dialog left open by an
        // office fetch or commit.
        dataProvider.unregister();
        unregisterReceiver(mReceiver);
        Util.dismissConnectingDialog();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Puts the device back under the same key that onCreate reads, so a recreated activity
        // sees it.
        retainedFragment.setData("Data", device);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Only the back button has an action, and it leads to the same exit confirmation as the system
     * back key; other ids are ignored.
     */
    public void onButtonClick(View v) {

        switch (v.getId()) {
            case R.id.button_back:
                showExitDialog();
                break;

            default:
                break;

        }
    }

    private void fetchOffice() {
        if(dataProvider == null){
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
        } else {
            dataProvider.fetchOffice();
        }
    }

    private void commitChanges(){
        if(dataProvider == null){
            Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
        } else {
            // The wait dialog is shown before the request is sent, and its cancel listener
            // finishes the activity without waiting for the reply.
            Util.showConnectingDialog(this, "Применение изменений...", "Пожалуйста, подождите", "Выйти без ожидания", 10000);
            Util.setConnectingDialogOnCancel(onDialogCancel);
            dataProvider.commitChanges();
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Выход")
                .setMessage("Вы уверены, что хотите выйти из меню?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu closes only once a Request.ID_COMMIT reply arrives or the wait dialog
                        // is cancelled, not when this button is pressed.
                        commitChanges();
                    }
                })
                .setNegativeButton("Нет", null);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    @Override
    public void showResult(final Request request) {

        // Only an ok result is parsed; timeouts and other failures just show a toast and close the
        // wait dialog.
        if (request.getResult() == Request.Result.ok) {

            byte[] buffer = request.getReceiveBuffer();

            // Any failure in decoding or parsing lands in the catch below. This includes a buffer
            // shorter than 7 bytes, which gives a negative length, an empty CSV text, or a
            // non-numeric field.
            try {
                // The payload starts after the first 7 bytes of the packet
                String text = new String(buffer, 7, buffer.length - 7, "Cp1251");

                // Only the first CSV record is used; when the text has no records, get(0) throws
                // and the catch handles it.
                CSVParser parser = CSVParser.parse(text, CSVFormat.DEFAULT);
                CSVRecord rec = parser.getRecords().get(0);

                switch (request.getId()) {

                	case Request.ID_OFFICE:
						Util.dismissConnectingDialog();
						// For example, a first field X "42" becomes " \"42\"" after the substring,
						// then "\"42\"" after trim, then 42 after the quotes are stripped. A first
						// field with no space makes indexOf return -1, so substring throws.
						OfficeData officeData = new OfficeData();
						
						// The number follows the first space of the first field and may be quoted
						officeData.kmazsNumber = Long.parseLong(rec.get(0).substring(rec.get(0).indexOf(" "), rec.get(0).length()).trim().replaceAll("^\"|\"$", ""));
						officeData.officeNumber = Long.parseLong(rec.get(1));
						officeData.channel = Integer.parseInt(rec.get(2));
						officeData.kmazsName = rec.get(3);
						officeData.companyName = rec.get(4);

						Intent intent = new Intent(getApplicationContext(), OfficeActivity.class);
						intent.putExtra("Data", officeData);
						startActivity(intent);
						break;

                    // The exit path ends here: the commit reply closes the menu with RESULT_OK.
                    case Request.ID_COMMIT:
                        Util.dismissConnectingDialog();
                        setResult(RESULT_OK);
                        finish();
                        break;

                    // The log shows the first field of the reply together with the unknown request
                    // id.
                    default:
						Util.dismissConnectingDialog();
	    				Log.e(TAG, "Неизвестный тип пакета: "+rec.get(0)+"["+request.getId()+"]");
                        break;
                }

            } catch (Exception err) {
	            // Closing the wait dialog here keeps a bad reply from leaving the screen blocked.
	            Util.dismissConnectingDialog();
                Log.e(TAG, "ShowResult Exception: " + err.getMessage(), err);
            }

        } else if (request.getResult() == Request.Result.timeout)
        {
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
        } else
        {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
        }
    }

    /**
     * The positions match the order of menuItemsName; any other position does nothing.
     */
    private OnItemClickListener listener = new OnItemClickListener() {

		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {
                case 0:
	                // For the office entry the wait dialog opens first, and showResult closes it
	                // once the reply or failure arrives.
	                Util.showConnectingDialog(MenuActivity.this);
                    fetchOffice();
                    break;

                case 1:
                    Intent userList = new Intent(getApplicationContext(), UserListActivity.class);
                    startActivity(userList);
                    break;

                case 2:
	                // The provider is unregistered before the dispenser list opens; onStart builds
	                // a new one when this screen is shown again.
	                dataProvider.unregister();
                    Intent dispenserList = new Intent(getApplicationContext(), DispenserListActivity.class);
                    startActivity(dispenserList);
                    break;

                case 3:
                    Intent tankList = new Intent(getApplicationContext(), TankListActivity.class);
                    startActivity(tankList);
                    break;

                case 4:
                    Intent fuelList = new Intent(getApplicationContext(), FuelListActivity.class);
                    startActivity(fuelList);
                    break;

                case 5:
                    Intent transactionList = new Intent(getApplicationContext(), TransactionListActivity.class);
                    startActivity(transactionList);
                    break;

                case 6:
                    Intent eventList = new Intent(getApplicationContext(), EventListActivity.class);
                    startActivity(eventList);
                    break;

                case 7:
                    startActivity(new Intent(getApplicationContext(), IncomeListActivity.class));
                    break;

                case 8:
                    Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(settings);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Attached only to the commit wait dialog; cancelling it leaves the menu with RESULT_CANCELED
     * instead of waiting for the commit reply.
     */
    private OnCancelListener onDialogCancel = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

}
