/*
 * Shows one tank's settings, lets the user edit them, and sends them to a device through
 * DataProvider. onCreate takes the tank and fuel list either from the launching intent's extras
 * or, after a recreation, from a retained fragment that onDestroy fills, so unsaved edits survive.
 * Each field opens a DialogInteger or DialogSpinner from onClick, and the shared dialogResult
 * callback writes the chosen value into data, refreshes the matching TextView and marks the screen
 * modified. saveData starts a save, and showResult parses the device reply as CSV and closes the
 * screen with RESULT_OK once a tank request succeeds. The provider and the Bluetooth receiver are
 * created in onStart and unregistered in onStop.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Implements OnShowResult so that DataProvider can hand request outcomes back through showResult.
 */
public class TankActivity extends FragmentActivity implements OnShowResult {
	
	private final String TAG = "TankActivity";
	
	private TextView textviewTitle;
	private TextView textviewNumber;
	private TextView textviewFuel;
	private TextView textviewVolumeMax;
	private TextView textviewVolumeMin;
	private TextView textviewSiuType;
	private TextView textviewSiuEnabled;
	private TextView textviewLevelMax;
	private TextView textviewLevelMin;
	private TextView textviewSiuAddress;
	private TextView textviewVolumeType;
	private TextView textviewCalibrationTable;
	
	/**
	 * A single receiver instance is registered for two intent filters in onStart, so the one
	 * unregisterReceiver call in onStop removes both.
	 */
	private BluetoothBroadcastReceiver mReceiver;
	private DataProvider dataProvider;
	
	/**
	 * Holds the "Data", "Fuels" and "Modified" entries between an onDestroy and the next onCreate
	 * of a recreated activity.
	 */
	private RetainedFragment retainedFragment;
	
	/**
	 * Edited in place by dialogResult and onActivityResult, then sent as a whole by saveTank.
	 */
	private TankData data;
	private FuelsData fuels;
	
	/**
	 * Decides whether back asks to save. Any dialog result sets it, even one that keeps the old
	 * value. A tank with a negative index starts with it set.
	 */
	private boolean isModified = false;

	public TankActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tank);
		
		// The instanceof check keeps a recreated activity from replacing a CustomExceptionHandler
		// that is already installed for the process.
		if ( !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) ) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
		
		textviewTitle = (TextView) findViewById(R.id.textview_title);
		textviewNumber = (TextView) findViewById(R.id.textview_tank_number);
		textviewFuel = (TextView) findViewById(R.id.textview_tank_fuel);
		textviewVolumeMax = (TextView) findViewById(R.id.textview_tank_volume_max);
		textviewVolumeMin = (TextView) findViewById(R.id.textview_tank_volume_min);
		textviewSiuType = (TextView) findViewById(R.id.textview_tank_siu_type);
		textviewSiuEnabled = (TextView) findViewById(R.id.textview_tank_siu_enabled);
		textviewLevelMax = (TextView) findViewById(R.id.textview_tank_level_max);
		textviewLevelMin = (TextView) findViewById(R.id.textview_tank_level_min);
		textviewSiuAddress = (TextView) findViewById(R.id.textview_tank_siu_address);
		textviewVolumeType = (TextView) findViewById(R.id.textview_tank_volume);
		textviewCalibrationTable = (TextView) findViewById(R.id.textview_tank_calibration_table);
		
		// Finding the fragment by tag means the activity is being recreated, so state comes from
		// the fragment rather than the intent. On a first start the fragment is added empty and
		// filled later by onDestroy.
		retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
		if (retainedFragment == null) {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				data = extras.getParcelable("Data");
				fuels = extras.getParcelable("Fuels");
			}
			
			retainedFragment = new RetainedFragment();
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		} else {
			data = (TankData)retainedFragment.getData("Data");
			fuels = (FuelsData)retainedFragment.getData("Fuels");
			isModified = (Boolean) retainedFragment.getData("Modified");
		}
		
		// A negative index marks a tank that is not yet saved, so it counts as modified from the
		// start and back will offer to save it.
		if (data.index < 0) {
			isModified = true;
		}
		
		setViews();
		
		// The custom title feature was requested before setContentView, and its layout is applied
		// here. The title text is the device name held by CaliberApplication.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.titlebar)).setText(((CaliberApplication)getApplication()).getDeviceName());
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// A new receiver and data provider are made on every start, paired with the unregister in
		// onStop.
		dataProvider = new DataProvider(this);
		mReceiver = new BluetoothBroadcastReceiver(this);
		// Listens both for Bluetooth adapter state changes and for the custom "Thread ended"
		// broadcast.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));

	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		dataProvider.unregister();
		
		// Closes any connecting dialog opened by saveData that showResult has not yet dismissed.
		Util.dismissConnectingDialog();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Read back in the else branch of onCreate. "Modified" is stored as a Boolean and unboxed
		// there.
		retainedFragment.setData("Data", data);
		retainedFragment.setData("Fuels", fuels);
		retainedFragment.setData("Modified", isModified);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Any other result leaves the calibration table unchanged.
		if ( resultCode == RESULT_OK ) {
			// requestCode is not checked, so any RESULT_OK reply carrying an int "Table" extra
			// replaces the calibration table number.
			data.calibrationTable = resultData.getExtras().getInt("Table");
			textviewCalibrationTable.setText(String.valueOf(data.calibrationTable));
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly. It goes through showSaveDialog, which either prompts or
		// cancels.
		showSaveDialog();
	}
	
	public void onButtonClick(View v) {
		// The save button saves straight away, even when nothing was modified.
		switch ( v.getId() ) {
			case R.id.button_back:
				showSaveDialog();
			break;
			case R.id.button_save:
				saveData();
			break;
		}
	}
	
	/**
	 * Routes a dialog's value by the view id that was passed to newInstance. For spinners the
	 * value is the selected index. For example, picking the third fuel gives 2, and the fuel id at
	 * that position is stored.
	 */
	private OnDialogResult dialogResult = new OnDialogResult() {

		@Override
		public void finish(int type, Object value, int id) {
			isModified = true;
			
			switch ( id ) {
				case R.id.textview_tank_number:
					// The title shows the tank number, so it is refreshed together with the number
					// field.
					data.number = (Integer)value;
					textviewTitle.setText("Резервуар №" + data.number);
					textviewNumber.setText(String.valueOf(data.number));
				break;
				case R.id.textview_tank_fuel:
					// Stores the fuel id, not the list position, so the value shown and saved
					// follows the fuel rather than its place in the list.
					data.fuel = fuels.getFuelByIndex((Integer)value).getId();
					textviewFuel.setText(fuels.getFuelName(data.fuel));
				break;
				case R.id.textview_tank_volume_max:
					data.volumeMax = (Integer)value;
					textviewVolumeMax.setText(String.valueOf(data.volumeMax));
				break;
				case R.id.textview_tank_volume_min:
					data.volumeMin = (Integer)value;
					textviewVolumeMin.setText(String.valueOf(data.volumeMin));
				break;
				case R.id.textview_tank_siu_type:
					data.siuType = (Integer)value;
					// The spinner index is used directly as the position in siuTypes, the same
					// array that onClick offers.
					textviewSiuType.setText(TankData.siuTypes[data.siuType]);
				break;
				case R.id.textview_tank_siu_enabled:
					data.siuEnabled = (Integer)value;
					// Only 1 reads as "Да". This matches the spinner built in onClick, where index
					// 1 is "Да" and index 0 is "Нет".
					textviewSiuEnabled.setText(data.siuEnabled == 1 ? "Да" : "Нет");
				break;
				case R.id.textview_tank_level_max:
					data.levelMax = (Integer)value;
					textviewLevelMax.setText(String.valueOf(data.levelMax));
				break;
				case R.id.textview_tank_level_min:
					data.levelMin = (Integer)value;
					textviewLevelMin.setText(String.valueOf(data.levelMin));
				break;
				case R.id.textview_tank_siu_address:
					data.siuAddress = (Integer)value;
					textviewSiuAddress.setText(String.valueOf(data.siuAddress));
				break;
				case R.id.textview_tank_volume:
					data.volumeType = (Integer)value;
					textviewVolumeType.setText(TankData.volumeTypes[data.volumeType]);
				break;
			}
		}
		
	};

	public void onClick(View v) {
		switch ( v.getId() ) {
			case R.id.textview_tank_number: {
				// Each integer validator rejects, in order, empty input, text that
				// Integer.parseInt cannot read, and values outside the field's range. Here "33"
				// fails the 0..32 range, and "12a" fails the parse.
				DialogInteger dlg = DialogInteger.newInstance("Номер резервуара", String.valueOf(data.number), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						if ( num < 0 || num > 32 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 32");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				// Every field dialog is shown under the same fragment tag "ID".
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_fuel: {
				// Looks up the list position of the current fuel id. If that id is not in the
				// list, -1 is passed as the initial selection.
				int fuelIndex = -1;
				ArrayList<Fuel> fuelList = fuels.getFuels();
				for (int i = 0; i < fuelList.size(); i++ ) {
					if ( fuelList.get(i).getId() == data.fuel ) {
						fuelIndex = i;
						break;
					}
				}
				DialogSpinner dlg = DialogSpinner.newInstance("Вид топлива", fuels.getFuelNames(), fuelIndex, v.getId());
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_volume_max: {
				DialogInteger dlg = DialogInteger.newInstance("Объем max", String.valueOf(data.volumeMax), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						// The volume max accepts 0..524287, a wider range than the 0..65535
						// allowed for volume min.
						if ( num < 0 || num > 524287 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 524287");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_volume_min: {
				DialogInteger dlg = DialogInteger.newInstance("Объем min", String.valueOf(data.volumeMin), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						if ( num < 0 || num > 65535 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_siu_type: {
				DialogSpinner dlg = DialogSpinner.newInstance("Тип СИУ", TankData.siuTypes, data.siuType, v.getId());
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_siu_enabled: {
				// The option order makes the selected index equal to the stored flag: 0 for no, 1
				// for yes.
				DialogSpinner dlg = DialogSpinner.newInstance("СИУ включена", new String[] { "Нет", "Да"}, data.siuEnabled, v.getId());
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_level_max: {
				DialogInteger dlg = DialogInteger.newInstance("Уровень max", String.valueOf(data.levelMax), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						// Both level fields use the same 0..32767 range.
						if ( num < 0 || num > 32767 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 32767");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_level_min: {
				DialogInteger dlg = DialogInteger.newInstance("Уровень min", String.valueOf(data.levelMin), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						if ( num < 0 || num > 32767 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 32767");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_siu_address: {
				DialogInteger dlg = DialogInteger.newInstance("Адрес уровнемера", String.valueOf(data.siuAddress), v.getId());
				dlg.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String value = (String)data;
						if ( value.length() == 0 ) return new ValidationResult(false, "пустая строка ввода");
						int num = 0;
						try {
							num = Integer.parseInt(value);
						} catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						// The level gauge address accepts 0..99.
						if ( num < 0 || num > 99 ) return new ValidationResult(false, "число должно быть в диапазоне от 0 до 99");
						return new ValidationResult(true);
					}
				});
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
			case R.id.textview_tank_volume: {
				DialogSpinner dlg = DialogSpinner.newInstance("Объем", TankData.volumeTypes, data.volumeType, v.getId());
				dlg.setOnResult(dialogResult);
				dlg.show(getSupportFragmentManager(), "ID");
			}
			break;
		}
	}

	/**
	 * Fills every field from data. A tank with a negative index gets a generic "new tank" title
	 * instead of its number.
	 */
	private void setViews() {
		if ( data.index < 0 ) {
			textviewTitle.setText("Новый резервуар");
		} else {
			textviewTitle.setText("Резервуар №" + data.number);
		}
		textviewNumber.setText(String.valueOf(data.number));
		// The fuel is stored as an id and is shown by looking up its name in fuels.
		textviewFuel.setText(fuels.getFuelName(data.fuel));
		textviewVolumeMax.setText(String.valueOf(data.volumeMax));
		textviewVolumeMin.setText(String.valueOf(data.volumeMin));
		textviewSiuType.setText(TankData.siuTypes[data.siuType]);
		textviewSiuEnabled.setText(data.siuEnabled == 1 ? "Да" : "Нет");
		textviewLevelMax.setText(String.valueOf(data.levelMax));
		textviewLevelMin.setText(String.valueOf(data.levelMin));
		textviewSiuAddress.setText(String.valueOf(data.siuAddress));
		textviewVolumeType.setText(TankData.volumeTypes[data.volumeType]);
		textviewCalibrationTable.setText(String.valueOf(data.calibrationTable));
	}
	
	private void showSaveDialog() {
		// Prompts only after changes. "Да" starts a save, and the screen closes later in
		// showResult. "Нет" discards and returns RESULT_CANCELED.
		if ( isModified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Данные изменены")
			.setMessage("Сохранить?")
			.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveData();
				}
			})
			.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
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
	
	private void saveData() {
		// The progress dialog stays open until showResult or onStop dismisses it.
		Util.showConnectingDialog(this);
		Util.setConnectingDialogText("Сохранение");
		saveTank();
	}
	
	private void dismissData() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void fetchCalibrationTable(long tank) {
		// dataProvider stays null until onStart has run. In that case a toast is shown and nothing
		// is requested.
		if ( dataProvider == null ) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		dataProvider.fetchCalibration(tank);
	}
	
	private void saveTank() {
		if ( dataProvider == null ) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		dataProvider.saveTank(data);
	}
	
	@Override
	public void showResult(Request request) {
		// On success the receive buffer is decoded from byte 7 onward as Cp1251 text and parsed
		// with the default CSV format. A buffer shorter than 7 bytes, or a reply with no records,
		// throws at substring or get(0). Either case lands in the catch, which dismisses the
		// dialog and reports a parse error.
		if ( request.getResult() == Request.Result.ok ) {
			byte[] buffer = request.getReceiveBuffer();
			try {
				CSVParser parser = CSVParser.parse(new String(buffer, 7, buffer.length - 7, "Cp1251"), CSVFormat.DEFAULT);
				List<CSVRecord> records = parser.getRecords();
				
				// Only the default branch reads this first record, but fetching it here makes a
				// reply with no records fail for every request id.
				CSVRecord r = records.get(0);
				switch ( request.getId() ) {
					case Request.ID_CALIBRATION: {
						Util.dismissConnectingDialog();
					}
					break;
					// Request.ID_TANK is treated as a finished save: the screen closes and returns RESULT_OK
					// to the caller.
					case Request.ID_TANK:
						Util.dismissConnectingDialog();
						Toast.makeText(getApplicationContext(), "Сохранено" , Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					break;
					default:
						Util.dismissConnectingDialog();
						// Logs the first CSV field together with the unexpected request id.
						Log.e(TAG, "Неверный тип запроса: " + r.get(0) + "[" + request.getId() + "]");
					break;
				}
			} catch (Exception e) {
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
				Toast.makeText(getApplicationContext(), "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();
			}
		}
		else if ( request.getResult() == Request.Result.timeout ) {
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}
}
