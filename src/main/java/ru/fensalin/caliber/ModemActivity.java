/*
 * Shows a menu of GSM modem operations and routes each one through a DataProvider request, with
 * results returned to showResult. Each menu item opens the connecting dialog and calls a guarded
 * fetch helper. The response is then parsed: modem state goes through GsmStatParser, and every
 * other reply is decoded as CSV after a 7-byte header. A parsed reply either opens a detail
 * activity, shows a yes/no DialogSpinner, or shuts the app down after a reboot. A spinner choice
 * goes through dialogResult, which sets afterSave and sends a write, so the next matching reply
 * only confirms the save. Telecontrol takes three requests in a chain: an info read that yields an
 * address, a dump read at that address, and then a write to it.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ModemActivity extends FragmentActivity implements OnShowResult {
	
	private final String TAG = "ModemActivity";
	
	/**
	 * Dialog ids passed to DialogSpinner and matched again in dialogResult to choose which setting
	 * to save.
	 */
	private final int DIALOG_GPRS = 0;
	private final int DIALOG_TELECONTROL = 1;

	/**
	 * Created anew in each onStart and unregistered in onStop.
	 */
	private BluetoothBroadcastReceiver mReceiver;
	
	/**
	 * Stays null until the first onStart, which is why every fetch and save helper checks it
	 * first.
	 */
	private DataProvider dataProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.modem);
		
		/** Exceptions handler */
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			// The instanceof check stops a fresh handler from being installed on every onCreate
			// when one is already the default.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
		

		// The order of these labels must match the position cases in clickListener.
		String[] items = {
				"Состояние", 
				"APN и USSD", 
				"Служба GPRS",
				"Транзитные серверы",
				"Перезагрузить модем",
				"Телеуправление"
		};

	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.menu_list_item, items);
	    
	    ListView list = (ListView) findViewById(R.id.listview_modemactivity_list);
    	list.setAdapter(adapter);
    	list.setOnItemClickListener(clickListener);
    	
    	/** Set title */
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    // The title bar shows the device name held by the application object.
	    String device = ((CaliberApplication) getApplication()).getDeviceName();
	    TextView title = (TextView) findViewById(R.id.titlebar);
	    title.setText(device);
	}
	
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions 0 to 5 map to the items array; only cases 0, 1, 2 and 5 send a request
			// straight away.
			switch (position) {
			case 0: // Состояние
				Util.showConnectingDialog(ModemActivity.this);
				fetchModem();
				break;
				
			case 1: // APN и USSD
				Util.showConnectingDialog(ModemActivity.this);
				fetchApn();
				break;
				
			case 2: // Служба GPRS
				Util.showConnectingDialog(ModemActivity.this);
				fetchGprs();
				break;
				
			case 3: // Транзитные серверы
				// Opening another screen needs no request, so the dialog is closed and the
				// provider unregistered; onStart creates a new provider when this screen returns.
				Util.dismissConnectingDialog();
				
				Intent intent = new Intent(getApplicationContext(), TransitServersListActivity.class);
				dataProvider.unregister();
				startActivity(intent);
				break;
				
			case 4: // Перезагрузить модем
				// Rebooting asks for confirmation first; the negative button has no listener, so
				// choosing it only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(ModemActivity.this);
				builder.setTitle("Перезагрузка модема")
					   .setMessage("Будут прекращены все сеансы связи. Продолжить?")
					   .setPositiveButton("Да", new DialogInterface.OnClickListener() {
					   	@Override
					   	public void onClick(DialogInterface dialog, int which) {
					   		Util.showConnectingDialog(ModemActivity.this);
					   		Util.setConnectingDialogText("Перезагрузка модема...");
					   		rebootModem();
					   	}
					   })
					   .setNegativeButton("Нет", null);
				AlertDialog alert = builder.create();
				alert.show();
				break;

			case 5: // Телеуправление
				// Only the info read is started here; showResult follows it with the dump read at
				// the returned address.
				Util.showConnectingDialog(ModemActivity.this);
				Util.setConnectingDialogText("Чтение информации о телеуправлении");
				fetchTelecontrolInfo();
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/** Register broadcast receiver */
    	mReceiver = new BluetoothBroadcastReceiver(this);
    	// The same receiver is registered twice, once per filter; the single unregisterReceiver
    	// call in onStop removes both registrations.
    	registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    	registerReceiver(mReceiver, new IntentFilter("Thread ended"));
    	
    	// A new provider is built on every start, which pairs with the unregister in onStop.
    	dataProvider = new DataProvider(this);
	}

	@Override
	protected void onStop() {
		/** Unregister broadcast receiver */
		unregisterReceiver(mReceiver);
		
		/** Unregister data provider */
		dataProvider.unregister();
		
		// Closes any connecting dialog still open so it does not outlive the stopped screen.
		Util.dismissConnectingDialog();
		super.onStop();
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	
	/** Buttons click handler */
	public void onButtonClick(View v) {
		switch(v.getId()) {
		
		case R.id.button_back:
			// The back button reports cancel to the caller.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	
	/**
	 * Like the other fetch and save helpers, this shows a toast and sends nothing while
	 * dataProvider is still null.
	 */
	private void fetchModem() {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.fetchModem();
	}
	
	private void fetchApn() {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.fetchApn();
	}
	
	private void fetchGprs() {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.fetchGprs();
	}
	
	private void saveGprs(int value) {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.saveGprs(value);
	}
	
	private void rebootModem() {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.rebootModem();
	}
	
	private void fetchTelecontrolInfo() {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.fetchTelecontrolInfo();
	}
	
	/**
	 * Called only from the Request.ID_TCINFO branch of showResult, with the address taken from
	 * that reply.
	 */
	private void fetchDump(long address) {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}

		dataProvider.fetchDump(address, 1);
	}
	
	/**
	 * Called only for DIALOG_TELECONTROL, with the address saved in telecontrolAddress.
	 */
	private void saveDump(long address, int value) {
		if (null == dataProvider) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}

		dataProvider.saveDump(address, 1, value);
	}
	
	/**
	 * Handles a response by its request id. Every path closes the connecting dialog except Request.ID_TCINFO,
	 * which keeps it open while it issues a follow-up read.
	 */
	@Override
	public void showResult(Request request) {
		// Any failure while parsing an ok reply falls through to the catch below, which closes the
		// dialog and shows a parse-error toast.
		if (request.getResult() == Request.Result.ok) {
			byte[] data = request.getReceiveBuffer();

			try {
				if (request.getId() == Request.ID_MODEM) {
					/** Parsing modem data */
					Util.setConnectingDialogText("Обработка данных");
					// The parse runs before the GSMSTAT check, and the dialog is closed before
					// that check so it also closes when the answer is missing.
					String[] modemData = GsmStatParser.parse(data);

					Util.dismissConnectingDialog();
					
					/** Check for answer availability */
					if (!GsmStatParser.hasGsmStat(data)) {
						Toast.makeText(getApplicationContext(), "Нет ответа GSMSTAT", Toast.LENGTH_SHORT).show();
						return;
					}
					
					Intent intent = new Intent(getApplicationContext(), ModemStateActivity.class);
					intent.putExtra("Data", modemData);
					startActivity(intent);
					
				} else {
					/** Remove parameter header */
					String dataStr = new String(data, 7, data.length-7, "Cp1251");
					// The line above skips the 7-byte header and decodes the rest as Cp1251. A
					// buffer shorter than 7 bytes throws there and is handled by the catch. Every
					// case below uses only the first CSV record.
					CSVParser parser = CSVParser.parse(dataStr, CSVFormat.DEFAULT);
					CSVRecord record = parser.getRecords().get(0);
					
					switch (request.getId()) {
					case Request.ID_APN:
						Util.setConnectingDialogText("Обработка данных");
						
						// Takes the first field from its first space onward, trims it and strips
						// one leading and one trailing quote. For example, APN "internet" becomes
						// internet. A field with no space makes substring throw.
						String apn = record.get(0).substring(record.get(0).indexOf(" "), record.get(0).length()).trim().replaceAll("^\"|\"$", "");
						String[] apnData = new String[5];
						apnData[0] = apn;
						apnData[1] = record.get(1);
						apnData[2] = record.get(2);
						apnData[3] = record.get(3);
						apnData[4] = record.get(4);
						
						Util.dismissConnectingDialog();

						Intent intent = new Intent(getApplicationContext(), ApnUssdActivity.class);
						intent.putExtra("Data", apnData);
						startActivity(intent);
						
						break;
						
					case Request.ID_GSMREBOOT:
						Util.dismissConnectingDialog();
						
						Toast.makeText(getApplicationContext(), "Модем будет перезагружен", Toast.LENGTH_SHORT).show();
						
						// After a reboot every activity is closed and the Bluetooth service is
						// stopped, because the link goes down.
						Util.closeAllActivities(this);
						stopService(new Intent(this.getApplicationContext(), BluetoothService.class));
						
						finish();
						
						break;
						
					case Request.ID_GPRS:
						Util.dismissConnectingDialog();
						// When afterSave is set, this reply confirms the write made from
						// dialogResult rather than answering a read.
						if (afterSave) {
							afterSave = false;
							Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
							break;
						}
						
						// The second space-separated token of the first field is the index into
						// {"Нет", "Да"}. For example, "GPRS 1" gives 1, which preselects "Да".
						int gprs = Integer.parseInt(record.get(0).split(" ")[1]);
						
						DialogSpinner spinner = DialogSpinner.newInstance("GPRS разрешен", new String[]{"Нет", "Да"}, gprs, DIALOG_GPRS);
						spinner.setOnResult(dialogResult);
						spinner.show(getSupportFragmentManager(), "ID");

						break;
						
					case Request.ID_DUMP: // Telecontrol
						Util.dismissConnectingDialog();
						if (afterSave) {
							afterSave = false;
							Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
							break;
						}
						
						// The third field is read as hex. For example, "01" gives 1, which is
						// "Да".
						int telecontrol = Integer.parseInt(record.get(2), 16);

						DialogSpinner dialog = DialogSpinner.newInstance("Телеуправление разрешено", new String[]{"Нет", "Да"}, telecontrol, DIALOG_TELECONTROL);
						dialog.setOnResult(dialogResult);
						dialog.show(getSupportFragmentManager(), "ID");

						break;
						
					case Request.ID_TCINFO: // Telecontrol info request
						Util.setConnectingDialogText("Загрузка данных");
						
						/** Address */
						String[] split = dataStr.split(" ");
						// The third space-separated token of the whole decoded string is read as
						// hex. For example, "1A" gives 26. It is kept so the later save writes to
						// the same address.
						long address = Long.parseLong(split[2], 16);
						telecontrolAddress = address;
						
						// The connecting dialog stays open, and the dump reply comes back as
						// Request.ID_DUMP.
						fetchDump(address);
						break;
						
					default:
						// An unknown id is logged together with the first field of the record, and
						// the dialog is closed.
						Log.e(TAG, "Неизвестный тип ответа: " + record.get(0) + "[" + request.getId() + "]");
						Util.dismissConnectingDialog();
						break;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "ShowResult exception: " + ex.getMessage(), ex);
				Util.dismissConnectingDialog();
				Toast.makeText(getApplicationContext(), "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();
			}
		} else if (request.getResult() == Request.Result.timeout){
			// On a timeout or other failure, afterSave is cleared so the next reply is not taken
			// as a save confirmation.
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
			afterSave = false;
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
			afterSave = false;
		}
	}
	
	/**
	 * Set in the Request.ID_TCINFO step and read back when telecontrol is saved.
	 */
	private long telecontrolAddress;
	/**
	 * Marks that the next Request.ID_GPRS or Request.ID_DUMP reply answers a write and only needs
	 * a "Сохранено" toast.
	 */
	private boolean afterSave = false;
	
	/**
	 * The result is the index chosen in the spinner, cast to Integer and sent as the value to
	 * store.
	 */
	private OnDialogResult dialogResult = new OnDialogResult() {
		
		@Override
		public void finish(int type, Object result, int dialogId) {
			switch (dialogId) {
			case DIALOG_GPRS: // Save GPRS
				Util.showConnectingDialog(ModemActivity.this);
				Util.setConnectingDialogText("Сохранение...");
				afterSave = true;
				saveGprs((Integer) result);
				break;
				
			case DIALOG_TELECONTROL: // Save telecontrol
				Util.showConnectingDialog(ModemActivity.this);
				Util.setConnectingDialogText("Сохранение...");
				// afterSave must be set before the write is sent so that the reply is handled as a
				// confirmation.
				afterSave = true;
				// Writes the chosen index, 0 or 1, to the address read in the Request.ID_TCINFO step.
				saveDump(telecontrolAddress, (Integer) result);
				break;
				
			default:
				break;
			}
			
		}
	};
}
