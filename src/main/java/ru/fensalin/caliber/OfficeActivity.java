/*
 * Edits one office record and sends it to a device through DataProvider, finishing with RESULT_OK
 * once the device confirms a save and with RESULT_CANCELED when the user leaves without saving.
 * Tapping a field's text view opens an integer, spinner or text dialog. The shared dialogResult
 * listener writes the chosen value into officeData, refreshes that view and sets isModified. The
 * record and the flag survive recreation in a RetainedFragment tagged "Data": onDestroy stores
 * them and onCreate reads them back. Each onStart builds a new DataProvider and receiver, and
 * showResult handles the provider's answer, closing the connecting dialog on each of its paths.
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The activity passes itself as this to DataProvider and BluetoothBroadcastReceiver; showResult is
 * where finished requests are handled.
 */
public class OfficeActivity extends FragmentActivity implements OnShowResult {

	
	/**
	 * A single instance is registered for two filters, Bluetooth state changes and the "Thread
	 * ended" action; onStart replaces it and onDestroy unregisters it.
	 */
	private BluetoothBroadcastReceiver mReceiver;

	
	/**
	 * The record being edited: it comes from the intent extra "Data" on a fresh start or from the
	 * retained fragment after recreation, every dialog result writes into it, and saveOffice sends
	 * it.
	 */
	private OfficeData officeData;
	
	/**
	 * Holds officeData under "OfficeData" and isModified under "Modified" while the activity is
	 * recreated.
	 */
	private RetainedFragment retainedFragment;

	
	/**
	 * Rebuilt in each onStart and unregistered in onStop; while it is null, saveOffice shows a
	 * toast instead of sending.
	 */
	private DataProvider dataProvider;

	private final String TAG = "OfficeActivity";
	
	// ----------------------- views ----------------------------
	private TextView textviewKmazsNumber;
	private TextView textviewOfficeNumber;
	private TextView textviewChannel;
	private TextView textviewKmazsName;
	private TextView textviewCompanyName;
	// ----------------------------------------------------------
	
	// данные были изменены
	private boolean isModified = false;
	
	// -----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView; its layout is applied by
		// setFeatureInt at the end of onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.office);
		
		// The instanceof check installs the handler once per process, so a recreated activity does
		// not wrap or replace one already set.
		if ( !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) )
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		
		// ------------------- binding to views -------------------------------------
		textviewKmazsNumber = (TextView)findViewById(R.id.textview_officeactivity_kmazsnumber);
		textviewOfficeNumber = (TextView)findViewById(R.id.textview_officeactivity_officenumber);
		textviewChannel = (TextView)findViewById(R.id.textview_officeactivity_channel);
		textviewKmazsName = (TextView)findViewById(R.id.textview_officeactivity_kmazsname);
		textviewCompanyName = (TextView)findViewById(R.id.textview_officeactivity_companyname);

		// ------------------------- retained fragment for data storing-----------------------
		// The fragment tagged "Data" outlives configuration changes. If it is missing, this is a
		// fresh start and the data comes from the launching intent.
		retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
		if (retainedFragment == null) {
			Bundle b = getIntent().getExtras();
			if (b != null)
				officeData = b.getParcelable("Data");
			// The new fragment is registered under the "Data" tag, so the next recreation takes
			// the else branch below.
			retainedFragment = new RetainedFragment();
			getSupportFragmentManager().beginTransaction().add(retainedFragment,"Data").commit();
		}
		else {
			officeData = (OfficeData)retainedFragment.getData("OfficeData");
			// onDestroy stores "Modified" together with the record, so a recreated activity still
			// asks about saving edits made before rotation.
			isModified = (Boolean) retainedFragment.getData("Modified");
		}
		
		// Needs both the bound views and officeData, so it runs after both are set.
		setViews();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView tv = (TextView)findViewById(R.id.titlebar);
		// The title bar shows the device name kept by CaliberApplication.
		tv.setText(((CaliberApplication)getApplication()).getDeviceName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop unregisters the provider, so every start needs a new one.
		dataProvider = new DataProvider(this);
		// The receiver of an earlier start is still registered: it goes before the new one.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		// Registered twice, once per filter, so both broadcasts reach the same receiver object.
		mReceiver = new BluetoothBroadcastReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));
	}

	@Override
	protected void onStop() {
		dataProvider.unregister();
		// Closes the connecting dialog so a save still waiting for an answer does not leave it on
		// screen after the activity stops.
		Util.dismissConnectingDialog();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// Saving into the fragment before destruction lets the next instance restore unsaved edits
		// instead of rereading the intent extra.
		retainedFragment.setData("OfficeData", officeData);
		retainedFragment.setData("Modified", isModified);
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------
	// ---------------------------- кнопка нажата(из XML)------------------------
	public void onButtonClick(View view) {
		// The on-screen back button goes through the same save prompt as the hardware back key,
		// while the save button sends without asking.
		switch (view.getId()) {
			case R.id.button_back:
				showSaveDialog();
				break;
			case R.id.button_officeactivity_save:
				saveData();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly; showSaveDialog decides between prompting, saving and
		// cancelling.
		showSaveDialog();
	}
	
	// ---------------------------- tap on textview ------------------------
	public void onClick(View view) {
		// Each field's view id is passed to its dialog as the caller id, which dialogResult uses
		// to choose the field to update.
		switch (view.getId()) {
			case R.id.textview_officeactivity_kmazsnumber:
				DialogInteger kmazsNumberDialog = DialogInteger.newInstance(
				        "Номер КМАЗС",
				        String.valueOf(officeData.kmazsNumber),
				        R.id.textview_officeactivity_kmazsnumber
				        );

				kmazsNumberDialog.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						// data as String
						String text = (String)data;
						// Rejects empty input, then anything parseInt refuses (letters, or a value
						// beyond int range such as 99999999999), then numbers outside 0..65535:
						// "70000" and "-1" both parse but fail the range check.
						int number;

						// check empty
						if (text.length() == 0)
							return new ValidationResult(false, "пустая строка ввода");

						try {
						    number = Integer.parseInt(text);
						} catch(Exception e) {
							return new ValidationResult(false, "некорректные символы\nили слишком длинная строка");
						}

						if (number < 0 || number > 65535)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");

						return new ValidationResult(true);
					}
				});

				// All dialogs share one result listener, which routes by result type and caller
				// id.
				kmazsNumberDialog.setOnResult(dialogResult);
				kmazsNumberDialog.show(getSupportFragmentManager(), "DialogInteger");
				break;

			case R.id.textview_officeactivity_officenumber:
				DialogInteger officeNumberDialog = DialogInteger.newInstance(
				        "Номер офиса",
				        String.valueOf(officeData.officeNumber),
				        R.id.textview_officeactivity_officenumber
				        );

				// Same rules as the KMAZS number: non-empty, numeric, 0..65535.
				officeNumberDialog.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String text = (String)data;
						int number;

						// check empty
						if (text.length() == 0)
							return new ValidationResult(false, "пустая строка ввода");

						try {
						    number = Integer.parseInt(text);
						} catch(Exception e) {
							return new ValidationResult(false, "некорректные символы\nили слишком длинная строка");
						}

						if (number < 0 || number > 65535)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");

						return new ValidationResult(true);
					}
				});

				officeNumberDialog.setOnResult(dialogResult);
				officeNumberDialog.show(getSupportFragmentManager(), "DialogInteger");
				break;

	
			case R.id.textview_officeactivity_channel:
				// The spinner offers the channelTypes labels with the current channel preselected;
				// the chosen index comes back as the new channel.
				DialogSpinner channelDialog = DialogSpinner.newInstance(
				        "Канал связи",
				        OfficeData.channelTypes,
				        officeData.channel,
				        R.id.button_back
				        );

				// устанавливаем обработчик результата нажатия кнопки ок
				channelDialog.setOnResult(dialogResult);
				channelDialog.show(getSupportFragmentManager(), "DialogSpinner");
				break;

			case R.id.textview_officeactivity_kmazsname:
				DialogText kmazsNameDialog = DialogText.newInstance(
				        "Название КМАЗС",
				        officeData.kmazsName,
				        R.id.textview_officeactivity_kmazsname
				        );

				// Only the length is checked, so an empty name is accepted, unlike the numeric
				// fields; 21 characters or more is rejected.
				kmazsNameDialog.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						String text = (String)data;

						if (text.length() > 20)
							return new ValidationResult(false, "длина не может быть больше 20 символов");

						return new ValidationResult(true);
					}
				});
				// устанавливаем обработчик результата нажатия кнопки ок
				kmazsNameDialog.setOnResult(dialogResult);
				kmazsNameDialog.show(getSupportFragmentManager(), "DialogText");
				break;

				case R.id.textview_officeactivity_companyname:
					DialogText companyNameDialog = DialogText.newInstance(
					        "Название организации",
					        officeData.companyName,
					        R.id.textview_officeactivity_companyname
					        );
	
					// Same 20-character limit as the KMAZS name.
					companyNameDialog.setOnValidate(new OnValidate() {
						@Override
						public ValidationResult validate(Object data) {
							String text = (String)data;
	
							if (text.length() > 20)
								return new ValidationResult(false, "длина не может быть больше 20 символов");
	
							return new ValidationResult(true);
						}
					});
					// устанавливаем обработчик результата нажатия кнопки ок
					companyNameDialog.setOnResult(dialogResult);
					companyNameDialog.show(getSupportFragmentManager(), "DialogText");
					break;
		}
	}

	// ---------------- обработчик результата диалога -----------
	private OnDialogResult dialogResult = new OnDialogResult() {
		// isModified is set on every result, even when the value equals the old one, so the save
		// prompt appears after any confirmed dialog. The type decides how result is cast: Integer
		// results widen into the long number fields.
		public void finish(int type, Object result, int callerID) {
			// had modifications
			isModified = true;
			
			switch (type) {
				case OnDialogResult.TYPE_TEXT:
					switch (callerID) {
						case R.id.textview_officeactivity_kmazsname:
							officeData.kmazsName = (String) result;
							textviewKmazsName.setText(officeData.kmazsName);
							break;
						case R.id.textview_officeactivity_companyname:
							officeData.companyName = (String) result;
							textviewCompanyName.setText(officeData.companyName);
							break;
					}
					break;
					
				case OnDialogResult.TYPE_INTEGER:
					switch (callerID) {
						case R.id.textview_officeactivity_kmazsnumber:
							officeData.kmazsNumber = (Integer) result;
							textviewKmazsNumber.setText(String.valueOf(officeData.kmazsNumber));
							break;
						case R.id.textview_officeactivity_officenumber:
							officeData.officeNumber = (Integer) result;
							textviewOfficeNumber.setText(String.valueOf(officeData.officeNumber));
							break;
					}
					break;
					
				// There is only one spinner here, so the caller id is not checked and the result
				// is used directly as an index into channelTypes.
				case OnDialogResult.TYPE_SPINNER:
					officeData.channel = (Integer) result;
					textviewChannel.setText(OfficeData.channelTypes[officeData.channel]);
					break;
			}
		}
	};
	
	// -----------------------------------------------------------------------------
	// ---------------------------- показать диалог сохранения -----------------
	private void showSaveDialog() {
		// если данные были изменены
		if (isModified) {
			// Prompted only after edits: "Да" saves and waits for the device, "Нет" cancels and
			// finishes; without edits the activity cancels at once.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Данные изменены").setMessage("Сохранить?").setPositiveButton("Да",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveData();
					}
			}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissData();
				}
			});
			AlertDialog dialog = adb.create();
			dialog.show();
		} else dismissData();
	}
	
	// --------- сохранение данных офиса в устройство --------------
	private void saveData() {
		// сообщение
		Util.showConnectingDialog(this);
		// The connecting dialog stays up until showResult or onStop dismisses it.
		Util.setConnectingDialogText("Сохранение");
		saveOffice();
	}
	
	// --------------- сохранения не будет -----------------------
	private void dismissData() {
		// Tells the caller nothing was saved.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void saveOffice() {
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The request runs asynchronously; its outcome arrives in showResult.
		dataProvider.saveOffice(officeData);
	}
	
	// ---------------------------- результат запроса -------------------------
	@Override
	public void showResult(Request request) {
		// On success the first seven bytes of the reply are skipped and the rest is decoded as
		// Cp1251 text and parsed as CSV. For a 10-byte buffer, bytes 7 to 9 form the string. A
		// buffer shorter than seven bytes or a reply with no records throws, and the catch below
		// logs it and keeps the activity open.
		if (request.getResult() == Request.Result.ok) {
			byte[] buffer = request.getReceiveBuffer();
			try {
				String response = new String(buffer, 7, buffer.length-7, "Cp1251");
				CSVParser parser = org.apache.commons.csv.CSVParser.parse(response, CSVFormat.DEFAULT);
				// The first record is used only in the log line for an unknown request id.
				CSVRecord record = parser.getRecords().get(0);
				
				switch (request.getId()) {
					// -------------------- сохранение --------------------
					case Request.ID_OFFICE:
						Util.dismissConnectingDialog();
						Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
						setResult(Activity.RESULT_OK);
						finish();
						break;

					default:
						Util.dismissConnectingDialog();
						Log.e(TAG, "Неизвестный тип пакета: " + record.get(0) +
								"[" + String.valueOf(request.getId()) + "]");
						break;
				}
			} catch (Exception e) {
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult Exception: " + e.getMessage(), e);
			}
		} else {
			// On a timeout or other failure the activity stays open with its edits, so the user
			// can try saving again.
			if (request.getResult() == Request.Result.timeout)
				Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}
	
	// -------------- установить текст вьюшкам после чтения данных ----------------
	private void setViews() {
		textviewKmazsNumber.setText(String.valueOf(officeData.kmazsNumber));
		textviewOfficeNumber.setText(String.valueOf(officeData.officeNumber));
		// channel is used as an index here, so it must be 0 or 1 to match channelTypes.
		textviewChannel.setText(OfficeData.channelTypes[officeData.channel]);
		textviewKmazsName.setText(officeData.kmazsName);
		textviewCompanyName.setText(officeData.companyName);
	}
	
}
