/*
 * Shows a list of controller settings and, for the chosen row, asks DataProvider for the current
 * values, which come back through showResult. The reply bytes are decoded as Cp1251 CSV. The field
 * pendingType, set by the row click, decides which value is read and which integer dialog, spinner
 * dialog or separate activity opens. A dialog result goes to dialogResult, which fills one slot of
 * an eight-field array, resets pendingType to none and sends the save; the reply to that save only
 * shows a toast. DataProvider is created in onStart and unregistered in onStop, and before the
 * first onStart the request helpers refuse with a toast.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothAdapter;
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

import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

//------------------------------------------------------------------------------------------------------

public class SettingsActivity extends FragmentActivity implements OnShowResult {

	//Приватные данные
	private final String TAG = "SettingsActivity";
	/**
	 * Created anew in each onStart; one instance serves both the Bluetooth state filter and the
	 * "Thread ended" filter.
	 */
	private BluetoothBroadcastReceiver mReceiver;
	/**
	 * Shared by the click listener, dialogResult and showResult. It holds the row last clicked,
	 * which tells showResult how to read the next Request.ID_SETTINGS reply, while none marks a
	 * pending save.
	 */
	private SettingsActivity.PendingType pendingType = SettingsActivity.PendingType.none;
	/**
	 * Null until the first onStart; the fetch and save helpers check for that before use.
	 */
	private DataProvider dataProvider;

	//-----------------------------------------------------------------------------------------------------
		
	//Типы запросов и диалогов
	private enum PendingType {
		/**
		 * Constant order matters because ordinals are used as dialog callback IDs:
		 * transactionShowTime is 1, nozzleWaitTime 2, additionalLimitType 3, dozeAutoComplete 5,
		 * transactionStart 6, keyboard 9 and printer 10. These are exactly the callbackID cases
		 * matched in dialogResult.finish, so reordering the constants changes which slot a save
		 * fills.
		 */
		none,
		transactionShowTime,
		nozzleWaitTime,
		additionalLimitType,
		onceOnlyTransaction,
		dozeAutoComplete,
		transactionStart,
		serviceProhibition,
		dateTime,
		keyboard,
		printer,
		modem
	}

	//-----------------------------------------------------------------------------------------------------
		
	//Обработка нажатий на пункты настроек
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Positions follow the order of the titles in the adapter built in onCreate. Each row that
		// needs controller data shows the waiting dialog and sets pendingType before its request,
		// so the reply is read for that row. Service prohibition uses its own request, and
		// showResult routes its reply by request ID rather than by pendingType.
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			
			//Устаналиваем диалог ожидания
			Util.showConnectingDialog(SettingsActivity.this);
			
			//В зависимости от типа диалога устанавливаем тип ожидания и запрашиваем настройки от контроллера
			switch (position) {
				case 0:
					pendingType = SettingsActivity.PendingType.transactionShowTime;
					fetchSettings();
					break;
				case 1:
					pendingType = SettingsActivity.PendingType.nozzleWaitTime;
					fetchSettings();
					break;
				case 2:
					pendingType = SettingsActivity.PendingType.additionalLimitType;
					fetchSettings();
					break;
				case 3:
					pendingType = PendingType.onceOnlyTransaction;
					fetchSettings();
					break;
				case 4:
					pendingType = SettingsActivity.PendingType.dozeAutoComplete;
					fetchSettings();
					break;
				case 5:
					pendingType = PendingType.transactionStart;
					fetchSettings();
					break;
				case 6:
					pendingType = PendingType.serviceProhibition;
					fetchServiceProhibition();
					break;
				case 7:
					pendingType = PendingType.dateTime;
					fetchSettings();
					break;
				case 8:
					pendingType = PendingType.keyboard;
					fetchSettings();
					break;
				case 9:
					pendingType = PendingType.printer;
					fetchSettings();
					break;
				case 10:
					pendingType = PendingType.modem;
					// The modem row sends no request, so the waiting dialog opened above is closed
					// here before ModemActivity starts.
					Util.dismissConnectingDialog();
					Intent intent = new Intent(getApplicationContext(), ModemActivity.class);
					startActivity(intent);
					break;
				default:
					// A position outside the list sends nothing, so the waiting dialog is closed
					// at once.
					pendingType = PendingType.none;
					Util.dismissConnectingDialog();
					break;
			}
		}
	};

	//-----------------------------------------------------------------------------------------------------

	//Обработчик диалогов настроек
	private OnDialogResult dialogResult = new OnDialogResult() {
		// Receives the value from an integer or spinner dialog. callbackID is the PendingType
		// ordinal the dialog was created with, and it picks the slot in the eight-field save
		// array.
		@Override
		public void finish(final int type, Object data, int callbackID) {
			
			//Список полей для сохранения настроек
			String[] fields = new String[8];
			
			// Every slot starts as an empty string, so at most one slot carries a value in any
			// save.
			for (int i = 0; i < fields.length; i++)
				fields[i] = "";
			
			//В зависимости от типа диалога обрабатываем изменения
			switch (type) {
				// Integer and spinner results both carry an Integer. Any other type matches no case,
				// and the save is sent with all fields empty.
				case OnDialogResult.TYPE_INTEGER:
					int valInteger = (Integer) data;
					switch (callbackID) {
						case 1:
							//Время отображения последнего отлива
							fields[0] = String.valueOf(valInteger);
							break;
						case 2:
							//Время ожидания пистолета
							fields[1] = String.valueOf(valInteger);
							break;
						case 12:
							fields[7] = String.valueOf(valInteger);
							break;
					}
					break;
					
				case OnDialogResult.TYPE_SPINNER:
					int valSpinner = (Integer) data;
					switch (callbackID) {
						case 3:
							//Тип лимита
							fields[2] = String.valueOf((int) Math.pow(2, valSpinner));
							break;
						case 5:
							//Автоподстановка дозы
							fields[3] = String.valueOf((int) Math.pow(2, valSpinner));
							break;
						case 6:
							//Старт операции
							fields[4] = String.valueOf((int) Math.pow(2, valSpinner));
							break;
						case 9:
							//Клавиатура
							fields[5] = String.valueOf(valSpinner);
							break;
						case 10:
							//Принтер чеков
							fields[6] = String.valueOf((int) Math.pow(2, valSpinner));
							break;
					}
					break;
			}

			//Отображаем диалог ожидания
			Util.showConnectingDialog(SettingsActivity.this);
			// pendingType is reset to none so that the settings reply to this save (Request.ID_SETTINGS)
			// shows the "Сохранено" toast instead of opening a dialog again.
			Util.setConnectingDialogText("Сохранение");
			
			//Ожидаем
			pendingType = PendingType.none;
			
			//Отправляем запрос
			saveSettings(fields);

		}
	};

	//-----------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//Создаем активити
		super.onCreate(savedInstanceState);

		//Устанавливаем заголовок
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		//Устанавливаем окно
		setContentView(R.layout.settings);

		//Устанавливаем обработчик исключений
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		
		//Создаем адаптер для списка
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.menu_list_item, new String[] {
				"Время отображения последнего отлива",
                "Время ожидания пистолета",
                "Тип доп.лимита по умолчанию",
                "Разовая выдача",
                "Подстановка дозы",
                "Старт отлива",
                "Запрет обслуживания",
                "Дата и время",
                "Клавиатура",
                "Принтер чеков",
                "GSM-модем"
		});
		
		//Устанавливаем в список адаптер и обработчик нажатий
		ListView listview = (ListView)findViewById(
				R.id.listview_settingsactivity_list);
		// List rows map one to one onto positions 0 to 10 handled by itemClickListener.
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemClickListener);

		// Устанавливаем наш layout в качестве заголовка окна
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		// Изменяем текст заголовока
		TextView tv = (TextView) findViewById(R.id.titlebar);
		// The title text is the device name held by CaliberApplication; the custom title layout
		// works because FEATURE_CUSTOM_TITLE was requested before setContentView.
		tv.setText(((CaliberApplication) getApplication()).getDeviceName());

	}
	
	//-----------------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();
		//Включили
		//Регистрируем Receiver для получения результата операции Bluetooth
		mReceiver = new BluetoothBroadcastReceiver(this);
		// The same receiver is registered for the adapter state change broadcast and for the
		// "Thread ended" action, and the single unregisterReceiver in onStop removes both
		// registrations.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		//Регистрируем результат записи данных в канал
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));

		// This activity is passed in as the provider's OnShowResult; onStop calls unregister on
		// it.
		dataProvider = new DataProvider(this);
	}

	//-----------------------------------------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		//Выключили
		//Отменяем регистрацию Receiver
		unregisterReceiver(mReceiver);
		
		// The receivers and the provider are released before super.onStop, and the waiting dialog
		// is closed so it does not outlive the visible screen.
		dataProvider.unregister();

		//Скрываем диалог ожидания
		Util.dismissConnectingDialog();

		super.onStop();
		
	}

	//-----------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//-----------------------------------------------------------------------------------------------------
	
	//Обрабатываем нажатия на кнопки в активити
	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				// Back returns RESULT_CANCELED to any caller that started this screen for a
				// result.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}		

	//---------------------------------- DataProvider --------------------------------------------

	//Запрашиваем настройки
	private void fetchSettings() {
		//Настройки
		if (dataProvider == null) {
			// Reached when a row is clicked before onStart has created the provider.
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}

		dataProvider.fetchSettings();
	}

	//Сохранение настроек
	private void saveSettings(String[] settings) {
		//Настройки
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The array comes from dialogResult with at most one filled slot.
		dataProvider.saveSettings(settings);
	}

	//Запрашиваем настройки запретов обслуживания
	private void fetchServiceProhibition() {
		//Выполняем запрос
		if (dataProvider == null) {
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}

		//Получаем настройки
		dataProvider.fetchServiceProhibition();
	}

	//Обработка результата работы DataProvider
	@Override
	public void showResult(Request request) {
		
		// The waiting dialog is closed first for every outcome, before the reply is read.
		Util.dismissConnectingDialog();

		//Результат запроса
		if (request.getResult() == Request.Result.ok){

			//Все ответы в кодировке Win1251
			byte[] data = request.getReceiveBuffer();
			// The first seven bytes of the reply are skipped and the rest is decoded as
			// Windows-1251. A null buffer, a buffer shorter than seven bytes or a reply with no
			// CSV records throws, and the catch below handles it.
			try {
				
				//Конвертируем
				String str = new String(data, 7, data.length - 7, "Cp1251");
				// Only the first CSV record is used, and its fields are read by fixed index below.
				CSVParser parser = CSVParser.parse(str, CSVFormat.DEFAULT);
				//Получаем первую запись
				CSVRecord record = parser.getRecords().get(0);
				
				// Request.ID_SETTINGS returns the general settings and ID_SERVICE_PROHIBITION the service prohibition
				// windows. For ID_SETTINGS, pendingType decides which screen opens.
				switch (request.getId()) {

					//Настройки
					case Request.ID_SETTINGS:
					
						// Row-specific parsing: each case reads its own field of the shared
						// settings record and opens the matching dialog or activity.
						switch (pendingType) {

							//Настройки
							case transactionShowTime:
								// Field 0 begins with a token before the first space. The text
								// after that token is trimmed, stripped of surrounding double
								// quotes and parsed as a long, so a field such as x "015" yields
								// 015 and then 15. With no space, indexOf returns -1, substring
								// throws, and the catch shows the parse error toast.
								String showTime = String.valueOf(Long.parseLong(
										record.get(0).substring(record.get(0).indexOf(" "), 
														record.get(0).length()).trim().replaceAll("^\"|\"$", "")));

								//Параметры диалога
								DialogInteger dialogShowTime = DialogInteger.newInstance(
										"Время отображения последнего отлива, сек",
										showTime, PendingType.transactionShowTime.ordinal());

								//Проверяем введеноое значение
								dialogShowTime.setOnValidate(new OnValidate() {
									@Override
									public ValidationResult validate(Object data) {
										// Accepts only decimal integers from 0 to 60000 inclusive.
										// "" fails first, "12a" or a value beyond int range fails
										// parseInt, and "-5" parses but fails the range check.
										String val = (String) data;
										if (val.length() == 0)
											return new OnValidate.ValidationResult(false, "пустая строка ввода");

										try { Integer.parseInt(val); }
										catch (Exception e) { return new OnValidate.ValidationResult(false, "допустимы только цифры"); }

										if (Integer.parseInt(val) < 0 || Integer.parseInt(val) > 60000)
											return new OnValidate.ValidationResult(false, "число должно быть в диапазоне от 0 до 60000");

										return new OnValidate.ValidationResult(true);
									}
								});

								// The result goes to dialogResult with callback ID 1, which fills
								// slot 0 of the save array.
								dialogShowTime.setOnResult(dialogResult);

								//Отображаем диалог
								dialogShowTime.show(getSupportFragmentManager(), "ID");
								break;

							//Настройки
							case nozzleWaitTime:
								// Field 1 carries no prefix and is parsed directly; Long.parseLong
								// drops leading zeros before the value is shown.
								String nozzleWaitTime = String.valueOf(Long.parseLong(
										record.get(1)));

								//Параметры диалога
								DialogInteger dialogNozzleWaitTime = DialogInteger.newInstance(
										"Время ожидания пистолета, сек",
										nozzleWaitTime, PendingType.nozzleWaitTime.ordinal());

								//Проверяем введеноое значение
								dialogNozzleWaitTime.setOnValidate(new OnValidate() {
									@Override
									public ValidationResult validate(Object data) {
										// Uses the same 0 to 60000 rule as the display time
										// dialog; a valid value is saved in slot 1 under callback
										// ID 2.
										String val = (String) data;
										if (val.length() == 0)
											return new OnValidate.ValidationResult(false, "пустая строка ввода");

										try { Integer.parseInt(val); }
										catch (Exception e) { return new OnValidate.ValidationResult(false, "допустимы только цифры"); }

										if (Integer.parseInt(val) < 0 || Integer.parseInt(val) > 60000)
											return new OnValidate.ValidationResult(false, "число должно быть в диапазоне от 0 до 60000");

										return new OnValidate.ValidationResult(true);
									}
								});

								dialogNozzleWaitTime.setOnResult(dialogResult);

								//Отображаем диалог
								dialogNozzleWaitTime.show(getSupportFragmentManager(), "ID");
								break;

							//Настройки
							case additionalLimitType:
								// Field 2 holds a power-of-two code: 1, 2 and 4 select Постоянный,
								// Месячный and Недельный, which are indexes 0 to 2. Any other code
								// gives -1, which is passed to the spinner as the initial
								// selection.
								int typeID = Integer.parseInt(record.get(2));

								int type;
								switch (typeID) {
									case 1:
										type = 0;
										break;
									case 2:
										type = 1;
										break;
									case 4:
										type = 2;
										break;
									default:
										type = -1;
										break;
								}

								//Параметры диалога
								DialogSpinner dialogLimit = DialogSpinner.newInstance("Тип доп.лимита по умолчанию",
										new String[] {"Постоянный", "Месячный", "Недельный"},
										type, PendingType.additionalLimitType.ordinal());

								dialogLimit.setOnResult(dialogResult);

								//Отображаем диалог
								dialogLimit.show(getSupportFragmentManager(), "ID");
								break;

							//Настройки
							case dozeAutoComplete:
								//Данные в списке - целое значение степени двойки
								int dozeAutoCompleteID = Integer.parseInt(record.get(3));

								int autoComplete;

								// Code 1 selects Нет and code 2 selects Да; any other code gives
								// -1.
								switch (dozeAutoCompleteID) {
									case 1:
										autoComplete = 0;
										break;
									case 2:
										autoComplete = 1;
										break;
									default:
										autoComplete = -1;
										break;
								}

								//Параметры диалога
								DialogSpinner dozeAutoCompleteSettings = DialogSpinner.newInstance("Автоподстановка дозы",
										new String[] {"Нет", "Да"}, autoComplete, PendingType.dozeAutoComplete.ordinal());

								dozeAutoCompleteSettings.setOnResult(dialogResult);

								//Отображаем диалог
								dozeAutoCompleteSettings.show(getSupportFragmentManager(), "ID");
								break;

							//Настройки
							case transactionStart:
								//Данные в списке - целое значение степени двойки
								int startActionID = Integer.parseInt(record.get(4));

								int startAction;

								// Code 1 selects start by dose entry and code 2 start by lifting
								// the nozzle, following the spinner labels; any other code gives
								// -1.
								switch (startActionID) {
									case 1:
										startAction = 0;
										break;
									case 2:
										startAction = 1;
										break;
									default:
										startAction = -1;
										break;
								}

								//Параметры диалога
								DialogSpinner transactionStartSettings = DialogSpinner.newInstance("Старт отлива",
										new String[] {"По вводу дозы", "По снятию пистолета"},
										startAction, PendingType.transactionStart.ordinal());

								transactionStartSettings.setOnResult(dialogResult);

								//Отображаем диалог
								transactionStartSettings.show(getSupportFragmentManager(), "ID");

								break;

							//Дата и время
							case dateTime:

								// Fields 9 to 14 hold day, month, year, hour, minute and second.
								// The deprecated Date constructor counts years from 1900 and
								// months from 0, so a year field n becomes n + 100, meaning 2000 +
								// n, and month 3 becomes index 2. The value is passed on as epoch
								// milliseconds in the device time zone.
								Date currentDate = new Date(Integer.parseInt(record.get(11)) + 100, Integer.parseInt(record.get(10)) - 1,
										Integer.parseInt(record.get(9)), Integer.parseInt(record.get(12)),
										Integer.parseInt(record.get(13)), Integer.parseInt(record.get(14)));

								//Вызываем активити настроек даты и времени
								Intent dateTimeIntent = new Intent(getApplicationContext(), DateTimeActivity.class);
								//Передаем данные
								dateTimeIntent.putExtra("Data", currentDate.getTime());

								//Запускаем
								startActivity(dateTimeIntent);
								break;

							// Field 5 is already a spinner index, 0 for Цифры and 1 for ВВОД +
							// цифры, so no power-of-two decoding is applied.
							case keyboard:
								//Данные в списке - индекс значения
								int keyboardID = Integer.parseInt(record.get(5));

								//Параметры диалога
								DialogSpinner keyboardSettings = DialogSpinner.newInstance("Регистрация по личному номеру",
										new String[] {"Цифры", "ВВОД + цифры"},
										keyboardID, PendingType.keyboard.ordinal());

								keyboardSettings.setOnResult(dialogResult);

								//Отображаем диалог
								keyboardSettings.show(getSupportFragmentManager(), "ID");

								break;

							case printer:
								//Данные в списке - целое значение степени двойки
								int printerID = Integer.parseInt(record.get(6));

								int printer;

								// Code 1 selects Подключен and code 2 selects Не подключен; any
								// other code gives -1.
								switch (printerID) {
									case 1:
										printer = 0;
										break;
									case 2:
										printer = 1;
										break;
									default:
										printer = -1;
										break;
								}

								//Параметры диалога
								DialogSpinner printerSettings = DialogSpinner.newInstance("Принтер чеков",
										new String[] {"Подключен", "Не подключен"},
										printer, PendingType.printer.ordinal());

								printerSettings.setOnResult(dialogResult);

								//Отображаем диалог
								printerSettings.show(getSupportFragmentManager(), "ID");

								break;

							case onceOnlyTransaction:

								//Формируем данные для разовой отзды из строки
								String intervalField = record.get(8);
								// Field 8 counts ten-minute steps. Any positive count enables
								// one-time dispensing, while zero or a negative value disables it.
								boolean isEnable = Integer.parseInt(intervalField) > 0 ? true : false;
								int time = Integer.parseInt(intervalField);
								// The count is split into hours and minutes: 15 gives hour 15 / 6
								// = 2 and minute (15 - 12) * 10 = 30, that is 2:30. Year, month
								// and day are fixed zeros, so only the time part carries data.
								Date interval = new Date(0, 0, 0, time / 6, (time - (time / 6) * 6) * 10);
								OnceOnlyTransactionData settings = new OnceOnlyTransactionData(isEnable, interval);

								//Вызываем активити разовой выдачи
								Intent onceOnlyIntent = new Intent(getApplicationContext(), OnceOnlyTransactionActivity.class);
								//Передаем данные
								onceOnlyIntent.putExtra("Data", settings);

								//Запускаем
								startActivity(onceOnlyIntent);

								break;

							//Получили ответ на сохранение
							case none:
								Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
						}

						break;
				
					//Запреты
					case Request.ID_SERVICE_PROHIBITION:

						//Данные в списке - целые значения
						//Активность
						boolean enabled = Integer.parseInt(record.get(0).substring(record.get(0).indexOf(" "),
								record.get(0).length()).trim().replaceAll("^\"|\"$", "")) == 1;

						//Время запрета 1
						Date time11 = new Date(0, 0, 0, Integer.parseInt(record.get(1)), Integer.parseInt(record.get(2)));
						// Field 0 is parsed like the display time field, and the feature counts as
						// enabled only when the value is exactly 1. Fields 1 to 16 hold four
						// windows as start hour, start minute, end hour and end minute, so fields
						// 1 to 4 = 8, 0, 9, 30 give 08:00 to 09:30. A record with fewer than 17
						// fields throws and is reported by the catch.
						Date time12 = new Date(0, 0, 0, Integer.parseInt(record.get(3)), Integer.parseInt(record.get(4)));

						//Время запрета 2
						Date time21 = new Date(0, 0, 0, Integer.parseInt(record.get(5)), Integer.parseInt(record.get(6)));
						Date time22 = new Date(0, 0, 0, Integer.parseInt(record.get(7)), Integer.parseInt(record.get(8)));

						//Время запрета 3
						Date time31 = new Date(0, 0, 0, Integer.parseInt(record.get(9)), Integer.parseInt(record.get(10)));
						Date time32 = new Date(0, 0, 0, Integer.parseInt(record.get(11)), Integer.parseInt(record.get(12)));

						//Время запрета 4
						Date time41 = new Date(0, 0, 0, Integer.parseInt(record.get(13)), Integer.parseInt(record.get(14)));
						Date time42 = new Date(0, 0, 0, Integer.parseInt(record.get(15)), Integer.parseInt(record.get(16)));

						//Заполняем данные
						ServiceProhibitionData serviceProhibition = new ServiceProhibitionData(enabled,
								time11, time12, time21, time22, time31, time32, time41, time42);

						//Вызываем активити запретов
						Intent intent = new Intent(getApplicationContext(), ServiceProhibitionActivity.class);
						//Передаем данные
						intent.putExtra("Data", serviceProhibition);

						//Запускаем
						startActivity(intent);

						break;
				
					default:
						// Reply IDs other than the two handled above are only logged together with
						// their first field, and no screen opens.
						Util.dismissConnectingDialog();
						Log.e(TAG, "Неизвестный тип ответа: " + record.get(0) + 
								"[" + request.getId() + "]");
						break;
				}	
			}
			catch (Exception err) {
				
				Util.dismissConnectingDialog();
				// Parse and format errors in a reply are logged and shown, and no screen opens.
				Log.e(TAG, "ShowResult exception: " + err.getMessage(), err);
				Toast.makeText(getApplicationContext(), "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();
				
			}
			
		}
		else if (request.getResult() == Request.Result.timeout) {
			
			// A timeout and any other failed result get separate toasts, and pendingType keeps its
			// value.
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
			
		}
		else {
			
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
			
		}

	}
	
}
