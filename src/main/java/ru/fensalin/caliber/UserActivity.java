/*
 * Edits a single user record held in a UserData object. onCreate takes the record and the fuel
 * list from intent extras, or from a retained fragment after the activity is re-created, and
 * setViews copies every field into its TextView. Tapping a value opens a dialog: its validator
 * checks the input, and dialogResult writes the value back into userData, redraws that field and
 * sets isModified. saveUser turns the fields into device codes and sends them through
 * DataProvider. showResult handles each reply, including a chain of one-row individual-limit
 * fetches that ends by opening LimitListActivity. The Bluetooth receiver and DataProvider are
 * created in onStart and released in onStop.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The activity is the OnShowResult callback, so each reply to a request sent through dataProvider
 * arrives in showResult. The fields below hold the record being edited and the flags that decide
 * whether leaving asks to save.
 */
public class UserActivity extends FragmentActivity implements OnShowResult {
	/**
	 * Tag for every Log.e call in this activity.
	 */
	private final String TAG = "UserActivity";
	// Receiver для подключения
	private BluetoothBroadcastReceiver mReceiver;
	// Фрагмент для сохранения данных между пересозданиями активности
	private RetainedFragment retainedFragment;
	// Обработчик шины данных 
	private DataProvider dataProvider;
	// Данные пользователя
	private UserData userData;
	// Данные по лимитам пользователя
	private LimitData limitData;
	// Данные по типам ГСМ
	private FuelsData fuelsData;
	// Были ли изменения пользователя
	private boolean isModified = false;
	// Был ли изменен пароль
	private boolean isPasswordModified = false;
	// Что делать после сохранения (завершить или продолжить редактирование)
	private boolean saveAndExit = true;
	// Экранные переменные
	private TextView 	// Заголовок
					 	textviewTitle,
					 	// ID
					 	textviewID,
					 	// Имя
					 	textviewName,
					 	// Дневной лимит
					 	textviewDayLimit,
					 	// Дополнительный лимит
					 	textviewAdditionalLimit,
					 	// Тип дополнительного лимита
					 	textviewAdditionalType,
					 	// Дневной счетчик
					 	textviewDayCounter,
					 	// Режим работы смены
					 	textviewShiftType,
					 	// Время начала смены
					 	textviewShifttime,
					 	// Суммарный счетчик
					 	textviewSummCounter,
					 	// Права пользователя
					 	textviewRights,
					 	// Дата окончания обслуживания
					 	textviewDate,
					 	// Ключ пользователя
					 	textviewKey,
					 	// Дневной внешний счетчик
					 	textviewDayCounterExt,
					 	// Дополнительный внешний счетчик
					 	textviewAdditionalExtCounter,
					 	// Используемые таблицы
					 	textviewTables,
					 	// Список доступных типов топлива
					 	textviewFuels,
					 	// Индивидуальные лимиты
					 	textviewLimits,
					 	// Хэш пароля пользователя
					 	textviewPassword;
	
	
	/**
	 * A custom title needs requestWindowFeature before setContentView, and setFeatureInt after it.
	 * That is why the title-bar work is split between the start and the end of this method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user);
		// The instanceof check installs CustomExceptionHandler only once. Without it, every
		// re-creation of the activity would replace the handler with a new instance.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
		    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		// Заголовок
		textviewTitle 					= (TextView)findViewById(R.id.textview_title);
		// ID
		textviewID 						= (TextView)findViewById(R.id.textview_useractivity_id);
		// Long-click tips are attached to the row containers (ids without the textview_ prefix).
		// Taps on the inner TextViews are dispatched to onClick by their textview_ ids.
		findViewById(R.id.useractivity_id).setOnLongClickListener(onLongClickListener);
		// Имя
		textviewName 					= (TextView)findViewById(R.id.textview_useractivity_name);
		findViewById(R.id.useractivity_name).setOnLongClickListener(onLongClickListener);
		// Ключ
		textviewKey 					= (TextView)findViewById(R.id.textview_useractivity_key);
		findViewById(R.id.useractivity_key).setOnLongClickListener(onLongClickListener);
		// Дата окончания обслуживания
		textviewDate 					= (TextView)findViewById(R.id.textview_useractivity_date);
		findViewById(R.id.useractivity_date).setOnLongClickListener(onLongClickListener);
		// Права пользователя
		textviewRights 					= (TextView)findViewById(R.id.textview_useractivity_rights);
		findViewById(R.id.useractivity_rights).setOnLongClickListener(onLongClickListener);
		// Время начала смены
		textviewShifttime 				= (TextView)findViewById(R.id.textview_useractivity_shifttime);
		findViewById(R.id.useractivity_shifttime).setOnLongClickListener(onLongClickListener);
		// Дневной счетчик
		textviewDayCounter 				= (TextView)findViewById(R.id.textview_useractivity_daycounter);
		findViewById(R.id.useractivity_daycounter).setOnLongClickListener(onLongClickListener);
		// Дневной внешний счетчик
		textviewDayCounterExt 			= (TextView)findViewById(R.id.textview_useractivity_daycounterext);
		findViewById(R.id.useractivity_daycounterext).setOnLongClickListener(onLongClickListener);
		// Дневной лимит
		textviewDayLimit 				= (TextView)findViewById(R.id.textview_useractivity_daylimit);
		findViewById(R.id.useractivity_daylimit).setOnLongClickListener(onLongClickListener);
		// Суммарный счетчик
		textviewSummCounter 			= (TextView)findViewById(R.id.textview_useractivity_summcounter);
		findViewById(R.id.useractivity_summcounter).setOnLongClickListener(onLongClickListener);
		// Дополнительный внешний счетчик
		textviewAdditionalExtCounter 	= (TextView)findViewById(R.id.textview_useractivity_additionalext);
		findViewById(R.id.useractivity_additionalext).setOnLongClickListener(onLongClickListener);
		// Дополнительный лимит
		textviewAdditionalLimit 		= (TextView)findViewById(R.id.textview_useractivity_additionallimit);
		findViewById(R.id.useractivity_additionallimit).setOnLongClickListener(onLongClickListener);
		// Тип дополнительного лимита
		textviewAdditionalType			= (TextView)findViewById(R.id.textview_useractivity_additionaltype);
		findViewById(R.id.useractivity_additionaltype).setOnLongClickListener(onLongClickListener);
		// Используемые таблицы
		textviewTables					= (TextView)findViewById(R.id.textview_useractivity_tables);
		findViewById(R.id.useractivity_tables).setOnLongClickListener(onLongClickListener);
		// Список доступных типов топлива
		textviewFuels					= (TextView)findViewById(R.id.textview_useractivity_fuels);
		findViewById(R.id.useractivity_fuels).setOnLongClickListener(onLongClickListener);
		// Хэш пароля пользователя
		textviewPassword 				= (TextView)findViewById(R.id.textview_useractivity_password);
		findViewById(R.id.useractivity_password).setOnLongClickListener(onLongClickListener);
		// Тип смены
		textviewShiftType 				= (TextView)findViewById(R.id.textview_useractivity_shifttype);
		findViewById(R.id.useractivity_shifttype).setOnLongClickListener(onLongClickListener);
		// Индивидуальные лимиты
		textviewLimits 					= (TextView)findViewById(R.id.textview_useractivity_individuals);
		findViewById(R.id.useractivity_individuals).setOnLongClickListener(onLongClickListener);
	
		// Попытка инициализировать фрагмент
		retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
		// Создание фрагмента если это первый запуск 
		if (retainedFragment == null) {
			// Получение данных из активности пользователей 
			Bundle data = getIntent().getExtras();
            // Without extras, userData stays null and setViews returns at once, so the screen
            // shows only the layout's defaults.
            if (data != null) {
            	fuelsData = (FuelsData)data.getParcelable("Fuels");
            	userData = (UserData)data.getParcelable("Data");
                // A negative index means the record has not yet been written to the device.
                // Marking it modified makes leaving ask to save, and onClick refuses to open
                // individual limits until a save reply supplies a real index.
                if (userData.index < 0) {
                	// Новый пользователь считается измененным
                	isModified = true;
                }
            }
            // Создание фрагмента
			retainedFragment = new RetainedFragment(); 
			// The field keeps a reference to the fragment. onDestroy can therefore store data in
			// it even though commit() registers the fragment asynchronously.
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit(); 
		} else {
			// Получение данных из фрагмента (после поворота экрана)
			userData = (UserData)retainedFragment.getData("UserData");
			fuelsData = (FuelsData)retainedFragment.getData("FuelsData");
			// The cast unboxes the Boolean that onDestroy always stores under "Modified". The
			// user's edits, the fuel list and this flag therefore survive a screen rotation.
			isModified = (Boolean) retainedFragment.getData("Modified");
		}
		// Отображение данных пользователя
		setViews();

		// Заголовок окна
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.titlebar)).setText(((CaliberApplication)getApplication()).getDeviceName());
		
	}
	
	/**
	 * A single receiver instance listens both for Bluetooth adapter state changes and for the
	 * "Thread ended" broadcast. onStop unregisters it once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Регистрация широковещательного ресивера потерь соединения
		mReceiver = new BluetoothBroadcastReceiver(this);
	    // The two registerReceiver calls use separate filters but the same receiver, so one
	    // unregisterReceiver in onStop removes both.
	    registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));
		// Инициализация шины данных 
		dataProvider = new DataProvider(this);
	}
	
	/**
	 * Teardown mirrors onStart: the receiver is unregistered and dataProvider is released. A fresh
	 * provider is built on the next onStart.
	 */
	@Override
	protected void onStop() {
		// Дерегистрация широковещательного ресивера потерь соединения
		unregisterReceiver(mReceiver);
		// Деинициализация шины данных 
		dataProvider.unregister();
		// Closes any "connecting" progress dialog still open from a pending fetch or save, so it
		// does not stay attached to a stopped window.
		Util.dismissConnectingDialog();
		super.onStop();
	}
	
	/**
	 * Stores the current edit state in the retained fragment. When the activity is re-created,
	 * onCreate finds the fragment and restores exactly these three values.
	 */
	@Override
	protected void onDestroy() {
		// Запись данных в фрагмент для дальнейшего использования
		retainedFragment.setData("UserData", userData);
		// The keys "UserData", "FuelsData" and "Modified" must match the getData calls in
		// onCreate.
		retainedFragment.setData("FuelsData", fuelsData);
		retainedFragment.setData("Modified", isModified);
		// Завершение активности
		super.onDestroy();
	}
	
	/**
	 * The system Back key takes the same path as the on-screen back button. Unsaved edits trigger
	 * a confirmation, and with no edits the activity closes with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		// Показ диалога, если данные изменены
		showSaveDialog();
	}
	
	/**
	 * Item ids 0 and 1 are the values that onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Добавление нижней кнопки меню
        menu.add(Menu.NONE, 0, 0, "Сохранить");
    	menu.add(Menu.NONE, 1, 1, "Сохранить и выйти");
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * saveAndExit is only read later, when the ID_USER save reply arrives in showResult. Setting
	 * it before saveData decides whether that reply finishes the activity or reloads the fields.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// Сохранить
				saveAndExit = false;
				saveData();
				return true;
			case 1:
				// Сохранить и выйти
				saveAndExit = true;
				saveData();
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Called when LimitListActivity closes. Only RESULT_OK carries the new limit count, and any
	 * other result leaves the count and its label unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Обработка закрытия активности индивидуальных лимитов
		super.onActivityResult(requestCode, resultCode, data);
		// При выходе из экрана
		if (resultCode == RESULT_OK) {
    		// The count comes back as an int extra under "Data". With RESULT_OK the intent is
    		// expected to carry extras.
    		userData.limitCount = data.getExtras().getInt("Data");
    		String literal;
    		// The suffix depends on the count: 0 gives " лимитов", 1 gives " лимит", and 3 gives "
    		// лимита".
    		if (userData.limitCount == 0)
    			literal = " лимитов";
    		else if (userData.limitCount > 1)
    			literal = " лимита";
    		else
    			literal = " лимит";
    		textviewLimits.setText(userData.limitCount+literal);
    	}
	}
	
	// Обработка нажатий на кнопки на экране
	public void onButtonClick(View v) {
    	// The save button calls saveData without touching saveAndExit. It uses the current value,
    	// which starts true and is set back to true after every save-and-stay reply.
    	switch (v.getId()) {
    		// Кнопка назад
    		case R.id.button_back:
    			showSaveDialog();
    			break;
    		// Кнопка записи данных
    		case R.id.button_useractivity_save:
    			saveData();
    			break;
    	}
	}
	
	// Обработка нажатий на различные элементы для редактирования
    public void onClick(View v) {
    	// Each case builds a dialog from the current field value and passes the TextView id as the
    	// callback id. dialogResult switches on that id to decide which field of userData to
    	// update.
    	switch (v.getId()) {
    		// ID
    		case R.id.textview_useractivity_id:
    			// The ID must be a non-empty integer from 0 to 65535. For example, "70000" is
    			// rejected with the range message, and "12a" is rejected with the bad-characters
    			// message.
    			DialogInteger dialogId = DialogInteger.newInstance(
    					"ID", 
    					String.valueOf(userData.userID),
    					R.id.textview_useractivity_id);
    			// Заданные границы вводимых значений 
    			dialogId.setOnValidate(new OnValidate() {
    				@Override
    				public ValidationResult validate(Object data) {
    					ValidationResult result;
    					String s = (String) data;
    					if (s.length() == 0) {
    						result = new ValidationResult(false, "пустая строка ввода");
    					} else {
	    					int value;
	    					// Наличие ошибок преобразования к числу
	    					boolean error = false;
	    					try {
	    						// parseInt throws on non-digits and on values beyond the int
	    						// range. Both are caught and reported as bad characters rather
	    						// than out of range.
	    						value = Integer.parseInt(s);
	    					} catch (Exception err) {
	    						value = 0;
	    						error = true;
	    					}
	    					// The error flag is checked first, so the 0 assigned in the catch
	    					// block never reaches the range test.
	    					if (error)
	    						result = new ValidationResult(false, "некорректные символы");
	    					else
	    						if (value < 0 || value > 65535) 
	    							result = new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");
	    						else
	    							result = new ValidationResult(true);
    					}
    					return result;
    				}
    			});
    			dialogId.setOnResult(dialogResult);
    			dialogId.show(getSupportFragmentManager(), "DialogInteger");
    			break;
    		// Имя
    		case R.id.textview_useractivity_name:
    			DialogText dialogName = DialogText.newInstance(
    					"Имя пользователя",
    					userData.name,
    					R.id.textview_useractivity_name);
    			// Заданные границы вводимых значений 
    			dialogName.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						ValidationResult result;
    					String s = (String) data;
						// Names longer than 16 characters are refused, while an empty name is
						// accepted.
						if (s.length() > 16)
							result = new ValidationResult(false, "длина имени не может быть больше 16 символов");
						else
							result = new ValidationResult(true);
						return result;
					}
    			});
    			dialogName.setOnResult(dialogResult);
    			dialogName.show(getSupportFragmentManager(), "DialogText");
    			break;
    		// Ключ
    		case R.id.textview_useractivity_key:
    			// The key is stored byte-reversed. flipHex shows it in reading order, so a stored
    			// "0201" is offered for editing as "0102".
    			DialogText dialogKey = DialogText.newInstance(
    					"Ключ",
    					// Текстовый ключ из Hex-строки
    					flipHex(userData.key),
    					R.id.textview_useractivity_key);
    			// Заданные границы вводимых значений 
    			dialogKey.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						ValidationResult result;
    					String s = (String) data;
    					if (s.length() == 0)
    						result = new ValidationResult(false, "пустая строка ввода");
    					else {
	    					if (s.length() > 16)
	    						result = new ValidationResult(false, "длина ключа не может быть больше 16 символов");
	    					else {
	    						// Accepts 1 to 16 hex digits in either case. Padding to 16 and
	    						// upper-casing happen later, in dialogResult.
	    						String regex = "^[A-Fa-f0-9]+$";
	    						if (!s.matches(regex))
	    							result = new ValidationResult(false, "некорректные символы в строке");
	    						else
	    							result = new ValidationResult(true);
	    					}
    					}
						return result;
					}
    			});
    			dialogKey.setOnResult(dialogResult);
    			dialogKey.show(getSupportFragmentManager(), "DialogText");
    			break;
    		// Дата окончания обслуживания
    		case R.id.textview_useractivity_date:
    			DialogDate dialogDate = DialogDate.newInstance(
    					"Дата окончания обслуживания",
    					userData.date,
    					R.id.textview_useractivity_date);
    			dialogDate.setOnResult(dialogResult);
    			dialogDate.show(getSupportFragmentManager(), "DialogDate");
    			break;
    		// Права доступа
    		case R.id.textview_useractivity_rights:
    			// Unpacks the ten low bits of the rights mask into checkboxes. Bit 0x01 maps to
    			// rights[0] and 0x200 to rights[9], in the same order as UserData.rightsTypes. For
    			// example, a mask of 0x05 checks items 0 and 2.
    			boolean[] rights = new boolean[10];
    			rights[0] = (userData.rights & 0x01) != 0;
    			rights[1] = (userData.rights & 0x02) != 0;
    			rights[2] = (userData.rights & 0x04) != 0;
    			rights[3] = (userData.rights & 0x08) != 0;
    			rights[4] = (userData.rights & 0x10) != 0;
    			rights[5] = (userData.rights & 0x20) != 0;
    			rights[6] = (userData.rights & 0x40) != 0;
    			rights[7] = (userData.rights & 0x80) != 0;
    			rights[8] = (userData.rights & 0x100) != 0;
    			rights[9] = (userData.rights & 0x200) != 0;
    			// The boolean array and the name array must be the same length and in the same
    			// order, because dialogResult repacks the result by index.
    			DialogMultispinner dialogRights = DialogMultispinner.newInstance(
    					"Права пользователя", 
    					UserData.rightsTypes, 
    					rights, 
    					R.id.textview_useractivity_rights);
    			dialogRights.setOnResult(dialogResult);
    			dialogRights.show(getSupportFragmentManager(), "DialogMultispinner");
    			break;
    		// Время начала смены
    		case R.id.textview_useractivity_shifttime:
    			// The dialog starts from the stored shift time. Only its hour and minute are
    			// displayed and saved.
    			DialogTime dialogShiftTime = DialogTime.newInstance(
    					"Время начала смены", 
    					userData.shiftTime, 
    					R.id.textview_useractivity_shifttime);
    			dialogShiftTime.setOnResult(dialogResult);
    			dialogShiftTime.show(getSupportFragmentManager() ,"DialogTime");
    			break;
    		// Дневной лимит
    		case R.id.textview_useractivity_daylimit:
    			// Daily limit uses the same rules as the ID: a non-empty integer from 0 to 65535.
    			DialogInteger dialogDayLimit = DialogInteger.newInstance(
    					"Дневной лимит", 
    					String.valueOf(userData.dayLimit),
    					R.id.textview_useractivity_daylimit);
    			// Заданные границы вводимых значений 
    			dialogDayLimit.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						ValidationResult result;
    					String s = (String) data;
    					if (s.length() == 0) {
    						result = new ValidationResult(false, "пустая строка ввода");
    					} else {
	    					int value;
	    					// Наличие ошибок преобразования к числу
	    					boolean error = false;
	    					try {
	    						value = Integer.parseInt(s);
	    					} catch (Exception err) {
	    						value = 0;
	    						error = true;
	    					}
	    					if (error)
	    						result = new ValidationResult(false, "допустимы только цифры");
	    					else
	    						if (value < 0 || value > 65535) 
	    							result = new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");
	    						else
	    							result = new ValidationResult(true);
    					}
    					return result;
					}
    			});
    			dialogDayLimit.setOnResult(dialogResult);
    			dialogDayLimit.show(getSupportFragmentManager() ,"DialogInteger");
    			break;
    		// Дополнительный лимит
    		case R.id.textview_useractivity_additionallimit:
    			// The additional limit allows a wider range of 0 to 2000000. "2000001" is rejected
    			// with the range message.
    			DialogInteger dialogAdditionalLimit = DialogInteger.newInstance(
    					"Дополнительный лимит", 
    					String.valueOf(userData.addLimit),
    					R.id.textview_useractivity_additionallimit);
    			// Заданные границы вводимых значений 
    			dialogAdditionalLimit.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						ValidationResult result;
    					String s = (String) data;
    					if (s.length() == 0) {
    						result = new ValidationResult(false, "пустая строка ввода");
    					} else {
	    					int value;
	    					// Наличие ошибок преобразования к числу
	    					boolean error = false;
	    					try {
	    						value = Integer.parseInt(s);
	    					} catch (Exception err) {
	    						value = 0;
	    						error = true;
	    					}
	    					if (error)
	    						result = new ValidationResult(false, "некорректные символы");
	    					else
	    						if (value < 0 || value > 2000000) 
	    							result = new ValidationResult(false, "число должно быть в диапазоне от 0 до 2000000");
	    						else
	    							result = new ValidationResult(true);
    					}
    					return result;
					}
    			});
    			dialogAdditionalLimit.setOnResult(dialogResult);
    			dialogAdditionalLimit.show(getSupportFragmentManager() ,"DialogInteger");
    			break;
    		// Дополнительный тип лимита
    		case R.id.textview_useractivity_additionaltype:
    			// The spinner position is userData.addLimitType itself. saveUser maps that
    			// position to a device code only when sending.
    			DialogSpinner dialogAdditionalType = DialogSpinner.newInstance(
    					"Тип дополнительного лимита", 
    					UserData.limitTypes, 
    					userData.addLimitType,
    					R.id.textview_useractivity_additionaltype);
    			dialogAdditionalType.setOnResult(dialogResult);
    			dialogAdditionalType.show(getSupportFragmentManager(), "DialogSpinner");
    			break;
    		// Используемые таблицы
    		case R.id.textview_useractivity_tables:
    			// Only bits 0x10 and 0x20 of the tables mask are editable. They map to
    			// tableTypes[0] and tableTypes[1].
    			boolean[] tables = new boolean[2];
    			tables[0] = (userData.tables & 0x10) != 0;
    			tables[1] = (userData.tables & 0x20) != 0;
    			DialogMultispinner dialogTables = DialogMultispinner.newInstance(
    					"Использовать таблицы",
    					UserData.tableTypes,
    					tables,
    					R.id.textview_useractivity_tables);
    			dialogTables.setOnResult(dialogResult);
    			dialogTables.show(getSupportFragmentManager(), "DialogMultispinner");
    			break;
    		// Список доступных типов топлива
    		case R.id.textview_useractivity_fuels:
    			// Отметка разрешенных пользователю ГСМ
    			ArrayList<Fuel> allFuels = fuelsData.getFuels();
    			// Marks every fuel in the full list whose id appears among the user's allowed
    			// fuels. Indexes follow fuelsData's order, which lets dialogResult map checkbox i
    			// back to allFuels.get(i).
    			boolean[] fuels = new boolean[allFuels.size()];
	    		for (int i = 0; i < allFuels.size(); i++) {
		    		for (int j = 0; j < userData.fuels.size(); j++) {
		    			if (allFuels.get(i).getId() == userData.fuels.get(j).getId()) {
		    				fuels[i] = true;
		    				break;
		    			}
		    		}
	    		}
    			// Names come from fuelsData.getFuelNames(), which is expected to match getFuels()
    			// item for item so that checkboxes line up with fuels.
    			DialogMultispinner dialogFuels = DialogMultispinner.newInstance(
    					"Разрешенные ГСМ", 
    					fuelsData.getFuelNames(),
    					fuels,
    					R.id.textview_useractivity_fuels);
    			dialogFuels.setOnResult(dialogResult);
    			dialogFuels.show(getSupportFragmentManager(), "DialogMultispinner");
    			break;
    		// Пароль
    		case R.id.textview_useractivity_password:
    			// The password dialog gets no initial value. Only the stored hash is ever
    			// displayed.
    			DialogPassword dialogPassword = DialogPassword.newInstance(
    					"Пароль",
    					R.id.textview_useractivity_password);
    			dialogPassword.setOnValidate(new OnValidate() {
					@Override
					public ValidationResult validate(Object data) {
						ValidationResult result;
    					String s = (String) data;
    					if (s.length() == 0) {
    						result = new ValidationResult(false, "пустая строка ввода");
    					} else {
	    					int value;
	    					// Наличие ошибок преобразования к числу
	    					boolean error = false;
	    					try {
	    						value = Integer.parseInt(s);
	    					} catch (Exception err) {
	    						value = 0;
	    						error = true;
	    					}
	    					// Up to 8 digits are accepted, from 0 to 99999999. A longer digit
	    					// string either fails the range test or overflows parseInt, which is
	    					// why the message also mentions length.
	    					if (error)
	    						result = new ValidationResult(false, "некорректные символы\nили слишком длинная строка");
	    					else
	    						if (value < 0 || value > 99999999) 
	    							result = new ValidationResult(false, "число должно быть в диапазоне от 0 до 99999999");
	    						else
	    							result = new ValidationResult(true);
    					}
    					return result;
					}
    			});
    			dialogPassword.setOnResult(dialogResult);
    			dialogPassword.show(getSupportFragmentManager(), "DialogPassword");
    			break;
    		// Тип смены
    		case R.id.textview_useractivity_shifttype:
    			// Position 0 of shiftTypes is the "no fixed start" choice. saveUser sends it as
    			// 0xFF and ignores the shift time.
    			DialogSpinner dialogShiftType = DialogSpinner.newInstance(
    					"Время смены",
    					UserData.shiftTypes,
    					userData.shiftType,
    					R.id.textview_useractivity_shifttype);
    			dialogShiftType.setOnResult(dialogResult);
    			dialogShiftType.show(getSupportFragmentManager(), "DialogSpinner");
    			break;
    		// Индивидуальные лимиты
    		case R.id.textview_useractivity_individuals:
    			// При первичной загрузке
    			if (userData.index < 0) {
    				// Сохранить пользователя перед загрузкой лимитов
    				Toast.makeText(getApplicationContext(), "Необходимо сохранить нового пользователя перед добавлением лимитов", Toast.LENGTH_SHORT).show();
    			} else {
	    			// Если лимитов нет
		    		if (userData.limitCount == 0) {
			    		// With no limits on the device, the list opens directly with an empty
			    		// LimitData and skips the round trip. requestCode 0 routes its result to
			    		// onActivityResult.
			    		Intent i = new Intent(getApplicationContext(), LimitListActivity.class);
			    		i.putExtra("Fuels", fuelsData);
			    		i.putExtra("ID", userData.userID);
			    		i.putExtra("UserIndex", userData.index);
			    		i.putExtra("Data", new LimitData());
			    		startActivityForResult(i, 0);
		    		} else {		    		
			    		// Загрузка многострочной таблицы лимитов
			    		Util.showConnectingDialog(this);
			    		Util.setConnectingDialogText("Загрузка лимитов [0/"+userData.limitCount+"]");
		    			// Only row 0 is requested here. The remaining rows are fetched one at a
		    			// time from showResult, so at most one limit request is outstanding.
		    			fetchLimit(userData.index, 0);
		    		}
    			}
    			break;
    	}
    }

	// Обработчик долгого клика для показа подсказок
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		// Shows a short tip for the long-pressed row. Returning true consumes the long click, so
		// it is not also treated as a normal click.
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
    			// ID
	    		case R.id.useractivity_id:
	    			Toast.makeText(getApplicationContext(), "Идентификатор пользователя", Toast.LENGTH_SHORT).show();
	    			return true;
    			// Имя
	    		case R.id.useractivity_name:
	    			Toast.makeText(getApplicationContext(), "Имя пользователя", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Ключ
	    		case R.id.useractivity_key:
	    			Toast.makeText(getApplicationContext(), "Ключ пользователя", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дата окончания обслуживания
	    		case R.id.useractivity_date:
	    			Toast.makeText(getApplicationContext(), "Дата окончания обслуживания", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Права доступа
	    		case R.id.useractivity_rights:
	    			Toast.makeText(getApplicationContext(), "Права пользователя", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Время начала смены
	    		case R.id.useractivity_shifttime:
	    			Toast.makeText(getApplicationContext(), "Время начала смены", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дневной лимит
	    		case R.id.useractivity_daylimit:
	    			Toast.makeText(getApplicationContext(), "Дневной лимит", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дополнительный лимит
	    		case R.id.useractivity_additionallimit:
	    			Toast.makeText(getApplicationContext(), "Дополнительный лимит", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дополнительный тип лимита
	    		case R.id.useractivity_additionaltype:
	    			Toast.makeText(getApplicationContext(), "Тип дополнительного лимита", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Используемые таблицы
	    		case R.id.useractivity_tables:
	    			Toast.makeText(getApplicationContext(), "Используемые таблицы", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Список доступных типов топлива
	    		case R.id.useractivity_fuels:
	    			Toast.makeText(getApplicationContext(), "Таблица разрешенных видов ГСМ", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дневной счетчик
	    		case R.id.useractivity_daycounter:
	    			Toast.makeText(getApplicationContext(), "Суточный счетчик", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Суммарный счетчик
	    		case R.id.useractivity_summcounter:
	    			Toast.makeText(getApplicationContext(), "Суммарный счетчик", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дневной внешний счетчик
	    		case R.id.useractivity_daycounterext:
	    			Toast.makeText(getApplicationContext(), "Внешний суточный счетчик", Toast.LENGTH_SHORT).show();
	    			return true;
	    			// Дополнительный внешний счетчик
	    		case R.id.useractivity_additionalext:
	    			Toast.makeText(getApplicationContext(), "Дополнительный внешний счетчик", Toast.LENGTH_SHORT).show();
	    			return true;
	    		// Пароль
	    		case R.id.useractivity_password:
	    			Toast.makeText(getApplicationContext(), "Пароль", Toast.LENGTH_SHORT).show();
	    			return true;
	    		// Тип смены
	    		case R.id.useractivity_shifttype:
	    			Toast.makeText(getApplicationContext(), "Разрешение явного задания времени начала смены", Toast.LENGTH_SHORT).show();
	    			return true;
	    		// Индивидуальные лимиты
	    		case R.id.useractivity_individuals:
	    			Toast.makeText(getApplicationContext(), "Таблица индивидуальных лимитов", Toast.LENGTH_SHORT).show();
	    			return true;
	    		// Unknown views return false, leaving the long click unconsumed.
	    		default:
	    			return false;
	    	}
		}
	};
	
	// Обработчик результатов диалогов
	private OnDialogResult dialogResult = new OnDialogResult() {
		// Dispatches first on the result type and then on callbackID, the TextView id passed when
		// the dialog was created. A type and id pair with no matching case changes nothing except
		// isModified.
		@Override
		public void finish(int type, Object result, int callbackID) {
			// Пользователь изменил данные
			isModified = true;
			
			// Result types are a String, an int, a Date, a spinner position, a boolean array and a
			// password. Every result marks the user as modified, even if the value did not change.
			switch (type) {
				// Text results come from the name and key dialogs.
				case OnDialogResult.TYPE_TEXT:
					switch (callbackID) {
						// Имя
						case R.id.textview_useractivity_name:
							userData.name = (String) result;
							textviewName.setText(userData.name);
							break;
						// Ключ
						case R.id.textview_useractivity_key:
							// Значение без ведущих нулей
							String k = ((String) result).toUpperCase();
							// Дополнение строки ключа ведущими нулями до 16 символов
							while (k.length() < 16)
								k = "0" + k;
							// The key is upper-cased and left-padded to 16 characters: "abc"
							// becomes "0000000000000ABC". It is stored byte-reversed and shown in
							// the padded reading order.
							userData.key = flipHex(k);
							// Отображение данных пользователю
							textviewKey.setText(k);
							break;
					}
					break;
				// Integer results are unboxed from Integer and widened into the userData fields.
				case OnDialogResult.TYPE_INTEGER:
					switch (callbackID) {
						// ID
						case R.id.textview_useractivity_id:
							userData.userID = (Integer) result;
							textviewID.setText(String.valueOf(userData.userID));
							// A new ID also updates the title. Before the first save, this
							// replaces the "new user" title.
							textviewTitle.setText("Пользователь ID " + userData.userID);
							break;
						// Дневной лимит
						case R.id.textview_useractivity_daylimit:
							userData.dayLimit = (Integer) result;
							textviewDayLimit.setText(String.valueOf(userData.dayLimit));
							break;
						// Дополнительный лимит
						case R.id.textview_useractivity_additionallimit:
							userData.addLimit = (Integer) result;
							textviewAdditionalLimit.setText(String.valueOf(userData.addLimit));
							break;
					}
					break;
				case OnDialogResult.TYPE_DATE:
					// The same Date type serves both the service end date and the shift start
					// time, and callbackID tells them apart.
					Date d = (Date) result;
					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					// The year is clamped using the deprecated Date.setYear, which counts from
					// 1900. 100 means 2000 and 163 means 2063, while day and month are kept. For
					// example, a year of 1999 becomes 2000 with the same day and month.
					switch (callbackID) {
						// Дата окончания обслуживания
						case R.id.textview_useractivity_date:
							// Год ограничивается диапазоном 2000-2063
							if (cal.get(Calendar.YEAR) < 2000)
								d.setYear(100);
							else if (cal.get(Calendar.YEAR) > 2063)
								d.setYear(163);
							userData.date = d;
							SimpleDateFormat formatD = new SimpleDateFormat("dd.MM.yyyy");
							textviewDate.setText(formatD.format(userData.date));
							break;
						// Время начала смены
						case R.id.textview_useractivity_shifttime:
							// Only hours and minutes are displayed here. saveUser later rounds the
							// minutes down to a ten-minute step.
							userData.shiftTime = d;
							SimpleDateFormat format = new SimpleDateFormat("HH:mm");
							String time = format.format(userData.shiftTime);
							textviewShifttime.setText(time);
							break;
					}
					break;
				case OnDialogResult.TYPE_SPINNER:
					switch (callbackID) {
						// Дополнительный тип лимита
						case R.id.textview_useractivity_additionaltype:
							// The spinner position is used directly as an index into limitTypes.
							// It must stay within that array's bounds.
							userData.addLimitType = (Integer) result;
							textviewAdditionalType.setText(UserData.limitTypes[userData.addLimitType]);
							break;
						// Тип смены
						case R.id.textview_useractivity_shifttype:
							userData.shiftType = (Integer) result;
							textviewShiftType.setText(UserData.shiftTypes[userData.shiftType]);
							break;
					}
					break;
				case OnDialogResult.TYPE_MULTISPINNER:
					switch (callbackID) {
						// Права доступа
						case R.id.textview_useractivity_rights:
							// The mask is rebuilt from zero, so unchecked rights are cleared. Each
							// checked name is added as a line, and trim removes the final newline.
							boolean[] rights = (boolean[]) result;
							// Сброс битовой маски
							userData.rights = 0;
							// texts is declared here and reused by the tables case below, which
							// shares this switch's scope.
							String texts = "";
							if (rights[0]) {
								userData.rights |= 0x01;
								texts += UserData.rightsTypes[0]+"\n"; 
							}
							if (rights[1]) {
								userData.rights |= 0x02;
								texts += UserData.rightsTypes[1]+"\n";
							}
							if (rights[2]) {
								userData.rights |= 0x04;
								texts += UserData.rightsTypes[2]+"\n";
							}
							if (rights[3]) {
								userData.rights |= 0x08;
								texts += UserData.rightsTypes[3]+"\n";
							}
							if (rights[4]) {
								userData.rights |= 0x10;
								texts += UserData.rightsTypes[4]+"\n";
							}
							if (rights[5]) {
								userData.rights |= 0x20;
								texts += UserData.rightsTypes[5]+"\n";
							}
							if (rights[6]) {
								userData.rights |= 0x40;
								texts += UserData.rightsTypes[6]+"\n";
							}
							if (rights[7]) {
								userData.rights |= 0x80;
								texts += UserData.rightsTypes[7]+"\n";
							}
							if (rights[8]) {
								userData.rights |= 0x100;
								texts += UserData.rightsTypes[8]+"\n";
							}
							if (rights[9]) {
								userData.rights |= 0x200;
								texts += UserData.rightsTypes[9]+"\n";
							}
							textviewRights.setText(texts.trim());
							break;
						// Используемые таблицы
						case R.id.textview_useractivity_tables:
							boolean[] tables = (boolean[]) result;
							// Resetting the mask to zero also drops any bits other than 0x10 and
							// 0x20 that were in the stored value.
							userData.tables = 0;
							texts = "";
							if (tables[0]) {
								userData.tables |= 0x10;
								texts += UserData.tableTypes[0]+"\n";
							}
							if (tables[1]) {
								userData.tables |= 0x20;
								texts += UserData.tableTypes[1]+"\n";
							}
							textviewTables.setText(texts.trim());	
							break;
						// Список доступных типов топлива
						case R.id.textview_useractivity_fuels:
							boolean[] fuels = (boolean[]) result;
							String fuelNames = "";
							// Replaces the allowed list with the checked fuels, keeping
							// fuelsData's order. fuels[i] lines up with allFuels.get(i) because
							// the dialog was built from the same list.
							userData.fuels = new ArrayList<Fuel>();
							// Список всех возможных ГСМ
			    			ArrayList<Fuel> allFuels = fuelsData.getFuels();
							// Если выбран тип ГСМ, то заносим его в список
							for (int i = 0; i < allFuels.size(); i++)
								if (fuels[i]) {
									userData.fuels.add(allFuels.get(i));
									fuelNames += allFuels.get(i).getName()+"\n";
								}
							textviewFuels.setText(fuelNames.trim());
							break;
					}
					break;
				case OnDialogResult.TYPE_PASSWORD:
					switch (callbackID) {
						// Пароль
						case R.id.textview_useractivity_password:
							// Пароль был изменен
							isPasswordModified = true;
							// Setting isPasswordModified makes saveUser send this plain password.
							// Without a new entry, an empty string is sent instead.
							userData.password = (String)result;
							// Вычисление хэша для пользователя
							userData.passwordHash = getHash(userData.name+userData.password);
							// The hash covers the current name followed by the password, so name
							// "A" and password "12" hash the string "A12". The 8-digit hex result
							// is shown in place of the password.
							textviewPassword.setText(userData.passwordHash);
							break;
					}
					break;
			}
		}
	};
	
	/**
	 * For a successful reply, the payload after the first 7 bytes is decoded as Cp1251 and parsed
	 * as CSV, and only the first record is used. Any exception closes the progress dialog and
	 * shows a toast.
	 */
	@Override
	public void showResult(Request request) {
		// Обработка результатов, полученных из библиотеки
		if (request.getResult() == Request.Result.ok) {
			// The receive buffer is expected to be at least 7 bytes long. A shorter buffer makes
			// the String constructor throw, and the catch below handles it.
			byte[] buffer = request.getReceiveBuffer();
			// Number-format, index and CSV errors from every branch in this block end in the
			// single catch below.
			try {
				// Удаление первых 7 байт ответа
				String text = new String(buffer, 7, buffer.length-7, "Cp1251");
				// Парсинг CSV-строки 
				CSVParser parser = CSVParser.parse(text, CSVFormat.DEFAULT);
				// CSV-запись (строка)
				CSVRecord r = parser.getRecords().get(0);
				// Тип параметра
				switch (request.getId()) {
					// One reply carries one individual-limit row. Columns 2 to 6 are hex fields
					// for fuel id, amount, action and the two counters.
					case Request.ID_IND_LIMIT:
						// The user index is the text after the first space in column 0, with
						// surrounding quotes removed. For example, P "12" becomes 12. Without a
						// space, indexOf returns -1 and substring throws.
						long userIndex = Long.parseLong(r.get(0).substring(r.get(0).indexOf(" "), r.get(0).length()).trim().replaceAll("^\"|\"$", "")),
								limitIndex = Long.parseLong(r.get(1));
						// Первый лимит начинает новый список
						if (limitIndex == 0)
							limitData = new LimitData();
						// The limit row index in column 1 is decimal, while these fields are
						// parsed as base 16.
						long fuelId = Long.parseLong(r.get(2), 16),
								amount = Long.parseLong(r.get(3), 16);
						int action = Integer.parseInt(r.get(4), 16);
						long counterIn = Long.parseLong(r.get(5), 16), 
								counterOut = Long.parseLong(r.get(6), 16);
						// Row 0 creates a fresh LimitData, so reloading never appends to rows left
						// over from an earlier load.
						limitData.addLimit(userIndex, limitIndex, fuelId, amount, action, counterIn, counterOut);
						// Если прочитаны не все лимиты, то читаем следующий
						if (limitIndex + 1 < userData.limitCount) {
							// limitIndex+2 is the 1-based number of the row about to be fetched.
							Util.setConnectingDialogText("Загрузка лимитов ["+(limitIndex+2)+"/"+userData.limitCount+"]");
							// For limitCount 3, rows 0, 1 and 2 are fetched in turn. The reply for
							// row 2 fails this test and opens the list.
							fetchLimit(userData.index, limitIndex+1);
						} else {
							// All rows are read. The collected LimitData goes to
							// LimitListActivity, whose result comes back through onActivityResult
							// with the new count.
							Util.dismissConnectingDialog();
				    		Intent i = new Intent(getApplicationContext(), LimitListActivity.class);
				    		i.putExtra("Fuels", fuelsData);
				    		i.putExtra("ID", userData.userID);
				    		i.putExtra("UserIndex", userData.index);
				    		i.putExtra("Data", limitData);
				    		startActivityForResult(i, 0);
						}
						break;
					// A delete-limit reply only needs the progress dialog closed.
					case Request.ID_DELLIMIT:
						Util.dismissConnectingDialog();
						break;
					// Save reply. The record index is parsed the same way as in limit replies, and
					// isModified is cleared only here, after the device has answered.
					case Request.ID_USER:
						Util.dismissConnectingDialog();
						// Сообщение о записи
						Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
						// Clearing the flag before finish or reload means a later Back press
						// leaves without asking.
						isModified = false;
						// Запись индекса пользователя
						userData.index = Long.parseLong(r.get(0).substring(r.get(0).indexOf(" "), r.get(0).length()).trim().replaceAll("^\"|\"$", ""));
						// Если надо выйти
						if (saveAndExit) {
							// Save-and-exit returns RESULT_OK to the caller and skips the reload
							// below.
							setResult(RESULT_OK);
							finish();
						} else {
							// Обновление данных
							// Сохранить и выйти при следующем нажатии
							saveAndExit = true;
							// Разбор строки пользователя
							userData.name = r.get(1);
							// Save-and-stay rebuilds every field from the reply, so the screen
							// shows the values as the device holds them. Numeric columns here are
							// hex.
							userData.dayLimit = Long.parseLong(r.get(2), 16);
							userData.addLimit = Long.parseLong(r.get(3), 16);
							int limitTypeCode = Integer.parseInt(r.get(4), 16);
							// Device code to spinner position, the inverse of saveUser: 10→0, 0→1,
							// 1→2, 2→3, 4→4, 7→5. Any other code falls back to position 1.
							switch (limitTypeCode) {
								case 0:
									userData.addLimitType = 1;
									break;
								case 1:
									userData.addLimitType = 2;
									break;
								case 2:
									userData.addLimitType = 3;
									break;
								case 4:
									userData.addLimitType = 4;
									break;
								case 7:
									userData.addLimitType = 5;
									break;
								case 10:
									userData.addLimitType = 0;
									break;
								default:
									userData.addLimitType = 1;
									break;
							}
							// Counters arrive as hex hundredths. "3E8" is 1000, which becomes
							// 10.0.
							userData.dayCounter = Long.parseLong(r.get(5), 16)/100.0f;
							userData.summCounter = Long.parseLong(r.get(6), 16)/100.0f;
							userData.dayCounterExt = Long.parseLong(r.get(7), 16)/100.0f;
							userData.addCounterExt = Long.parseLong(r.get(8), 16)/100.0f;
							// The rights mask is hex, and the same ten bits are checked in
							// setViews and in the rights dialog.
							userData.rights = Long.parseLong(r.get(9), 16);
							
							// Columns 10, 11 and 12 are decimal day, month and two-digit year, and
							// 2000 is added to the year. Calendar.set leaves the time of day at
							// the moment of parsing.
							Calendar c = Calendar.getInstance();
							c.set(Integer.parseInt(r.get(12))+2000, 
									Integer.parseInt(r.get(11))-1, // -1 т.к. месяцы в Calendar начинаются с нуля
									Integer.parseInt(r.get(10)));
							userData.date = c.getTime();
							userData.userID = Long.parseLong(r.get(13), 16);
							// The key is stored as received, left-padded to 16 characters, and
							// byte-reversed only for display.
							userData.key = r.get(14);
							while (userData.key.length() < 16)
								userData.key = "0"+userData.key;
							// Left-pads the hash to 8 characters by prefixing eight zeros and
							// cutting off the value's own length. "1A2B" becomes
							// "000000001A2B".substring(4), which is "00001A2B".
							userData.passwordHash = ("00000000"+r.get(15)).substring(r.get(15).length());
							// 0xFF means no fixed start, giving shift type 0 and a midnight time.
							// Any other code counts ten-minute steps from midnight.
							int shiftCode = Integer.parseInt(r.get(16), 16);
							userData.shiftType = (shiftCode == 0xFF ? 0 : 1);
							if (shiftCode == 0xFF)
								userData.shiftTime = new Date(0,0,0,0,0);
							else {
								// Время смены задано в десятиминутных интервалах
								int h = shiftCode / 6;
								// For example, code 51 gives h = 51 / 6 = 8 and m = (51 % 6) * 10
								// = 30, which is 08:30.
								int m = (shiftCode % 6) * 10;
								userData.shiftTime = new Date(0,0,0,h,m);
							}
							// Only bits 0x10 and 0x20 of this mask are shown and edited.
							userData.tables = Long.parseLong(r.get(17), 16);
							// Парсинг второй строки
							CSVParser fuelsParser = CSVParser.parse(r.get(18), CSVFormat.DEFAULT);
							// Column 18 is itself a CSV list of hex fuel ids. It is parsed
							// separately, and only its first record is read.
							List<CSVRecord> records = fuelsParser.getRecords();
							// Если массив не пустой
							if (records.size() != 0) {
								userData.fuels = new ArrayList<Fuel>();
								r = records.get(0);
								for (String s : r) {
									// Empty fields are skipped, such as the one after the trailing
									// comma that saveUser appends.
									if (!s.equals("")) {
										long id = Long.parseLong(s, 16);
										Fuel f = fuelsData.getFuel(id);
										// Only fuels returned with an id above zero are kept, so
										// an id that does not resolve to a listed fuel is left
										// out.
										if (f.getId() > 0)
											userData.fuels.add(f);
									}
								}
							} else
								// Создание пустой карты топлив
								userData.fuels = new ArrayList<Fuel>();
							// Отображение данных
							setViews();
						}
						break;
					
					default:
						// Only ID_USER, ID_IND_LIMIT and ID_DELLIMIT replies are handled. A reply with any other id just
						// closes the progress dialog.
						Log.e(TAG, "Неизвестный тип пакета: " + r.get(0)+"["+request.getId()+"]");
						Util.dismissConnectingDialog();
						break;
				}
			} catch (Exception err) {
				// Closes the progress dialog even when a limit chain breaks midway, so the screen
				// does not stay blocked.
				Util.dismissConnectingDialog();
				Toast.makeText(getApplicationContext(), "ShowResult Exception: "+err.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(TAG, err.getMessage(), err);
			}
		} else
			if (request.getResult() == Request.Result.timeout) {
				// On timeout or any other failure, isModified is left as it was, so Back still
				// asks to save.
				Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
				Util.dismissConnectingDialog();
			} else {
				Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
				Util.dismissConnectingDialog();
			}
	}

	// Задание представлений
	private void setViews() {
		// Проверка на получение данных
		if (userData == null)
			return;
		
		// Личные данные
		if (userData.index < 0)
			textviewTitle.setText("Новый пользователь");
		else
			textviewTitle.setText("Пользователь ID " + userData.userID);
		// setViews refreshes every field from userData and returns early when no record was
		// supplied. It runs on create and after a save-and-stay reply, while single edits are
		// redrawn in dialogResult.
		textviewName.setText(userData.name);
			
		textviewDayLimit.setText(String.valueOf(userData.dayLimit));
		textviewAdditionalLimit.setText(String.valueOf(userData.addLimit));
		textviewAdditionalType.setText(UserData.limitTypes[userData.addLimitType]);
		
		// String.format without a locale uses the default one, so the decimal separator follows
		// the device settings.
		textviewDayCounter.setText(String.format("%.2f", userData.dayCounter));
		textviewSummCounter.setText(String.format("%.2f", userData.summCounter));
		textviewDayCounterExt.setText(String.format("%.2f", userData.dayCounterExt));
		textviewAdditionalExtCounter.setText(String.format("%.2f", userData.addCounterExt));
		
		// The same ten bits and order are used by the rights dialog. Each set bit adds one line.
		String rightsText = "";
		if ((userData.rights & 0x01) != 0)
			rightsText += UserData.rightsTypes[0] + "\n";
		if ((userData.rights & 0x02) != 0)
			rightsText += UserData.rightsTypes[1] + "\n";
		if ((userData.rights & 0x04) != 0)
			rightsText += UserData.rightsTypes[2] + "\n";
		if ((userData.rights & 0x08) != 0)
			rightsText += UserData.rightsTypes[3] + "\n";
		if ((userData.rights & 0x10) != 0)
			rightsText += UserData.rightsTypes[4] + "\n";
		if ((userData.rights & 0x20) != 0)
			rightsText += UserData.rightsTypes[5] + "\n";
		if ((userData.rights & 0x40) != 0)
			rightsText += UserData.rightsTypes[6] + "\n";
		if ((userData.rights & 0x80) != 0)
			rightsText += UserData.rightsTypes[7] + "\n";
		if ((userData.rights & 0x100) != 0)
			rightsText += UserData.rightsTypes[8] + "\n";
		if ((userData.rights & 0x200) != 0)
			rightsText += UserData.rightsTypes[9] + "\n";
		textviewRights.setText(rightsText.trim());
		
		// Форматирование даты окончания обслуживания
		SimpleDateFormat formatD = new SimpleDateFormat("dd.MM.yyyy");
		// The date is shown as day.month.year and follows the clamping applied when it was edited.
		String newdate = formatD.format(userData.date);
		textviewDate.setText(newdate);
		
		textviewID.setText(String.valueOf(userData.userID));
		// The stored key is byte-reversed, so flipping it here shows the order that the key dialog
		// edits.
		textviewKey.setText(flipHex(userData.key));
		textviewPassword.setText(userData.passwordHash);
		// shiftType indexes shiftTypes directly: 0 is no fixed start, and 1 uses the time shown
		// below.
		textviewShiftType.setText(UserData.shiftTypes[userData.shiftType]);

		// Only hour and minute are shown. The date part of shiftTime is not used.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String time = format.format(userData.shiftTime);
		textviewShifttime.setText(time);
		
		// Only the two table bits are listed, in tableTypes order.
		String tablesText = "";
		if ((userData.tables & 0x10) != 0)
			tablesText += UserData.tableTypes[0] + "\n";
		if ((userData.tables & 0x20) != 0)
			tablesText += UserData.tableTypes[1] + "\n";
		textviewTables.setText(tablesText.trim());
		
		// One line per allowed fuel, in the list's order, with the final newline trimmed.
		String enabledFuels = "";
		for (Fuel f : userData.fuels)
			enabledFuels += f.getName() + "\n";
		textviewFuels.setText(enabledFuels.trim());
		
		// Zero limits shows a "not set" text instead of a count.
		if (userData.limitCount == 0)
			textviewLimits.setText("Лимиты не заданы");
		else {
			String literal;
			if (userData.limitCount == 0)
				literal = " лимитов";
			else if (userData.limitCount > 1)
				literal = " лимита";
			else
				literal = " лимит";
			textviewLimits.setText(userData.limitCount+literal);
		}
	}
	
	// Переворот порядка байт в HEX-строке. При нечетной длине "Hex Error"
	private String flipHex(String hex) {
		// Reverses the order of two-character pairs: "A1B2C3" becomes "C3B2A1". An empty string
		// gives "". Applying it twice returns the input, which lets storage and display convert
		// both ways.
		if (hex.length() % 2 == 1) 
			return "Hex Error";
		StringBuilder sb = new StringBuilder();
		// The loop walks back from the last pair, copying each pair's two characters in their
		// original order.
		for (int i = hex.length()-2; i >= 0; i = i - 2) {
			sb.append(hex.charAt(i));
			sb.append(hex.charAt(i+1));
		}
		return sb.toString();
	}
	
	// Хэш-функция пользовательского пароля
	private String getHash(String s) {
		// A 32-bit hash over the Cp1251 bytes. Each step adds the unsigned byte and then subtracts
		// the value rotated left by 13 bits.
		long hash = 0;
		byte[] b = new byte[0]; 
		try {
			// Cp1251 encodes each char as one byte, so the loop can use the string length to index
			// b.
			b = s.getBytes("CP1251");
		} catch (Exception err) {
			Log.e(TAG, "Hash error: " + err.getMessage());
		}
		// For input "1" (byte 0x31 = 49): 49 − (49 << 13) = 49 − 401408 = −401359. Masking to 32
		// bits gives 0xFFF9E031.
		for (int i = 0; i < s.length(); i++) {
			// Имитация беззнакового байта
			hash = hash + (0x000000FF & ((int) b[i]));
			// Because the hash is kept within 32 bits, the low 32 bits of (hash << 13 | hash >>>
			// 19) are its 32-bit left rotation by 13. The mask below drops everything higher.
			hash = hash - (hash << 13 | hash >>> 19);
			// Ограничение результата 32 битами
			hash = hash & 0xFFFFFFFFl;
		}
		// Always 8 upper-case hex digits, zero-padded.
		return String.format("%08X", hash);
	}
	
	// Обёртка для работы с шиной данных 
	private void fetchLimit(long userIndex, long limitIndex) {
		// Проверка на инициализацию обработчика шины данных
		if (dataProvider == null) { 
			// Guards against a call before onStart has created the provider.
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Requests one limit row. Its reply comes back through showResult.
		dataProvider.fetchLimit(userIndex, limitIndex);
	}
	
	// Сохранение пользователя
	private void saveUser() {
		// Проверка на инициализацию обработчика шины данных
		if (dataProvider == null) { 
			// Without a provider, nothing is sent and no progress dialog is opened.
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Spinner position to device code, the inverse of the mapping in showResult: 0→10, 1→0,
		// 2→1, 3→2, 4→4, 5→7. Unknown positions send 10.
		int addLimitTypeCode;
		// Преобразование типа дополнительного лимита в код устройства
		switch (userData.addLimitType) {
			case 0:
				addLimitTypeCode = 10;
				break;
			case 1:
				addLimitTypeCode = 0;
				break;
			case 2:
				addLimitTypeCode = 1;
				break;
			case 3:
				addLimitTypeCode = 2;
				break;
			case 4:
				addLimitTypeCode = 4;
				break;
			case 5:
				addLimitTypeCode = 7;
				break;
			default:
				addLimitTypeCode = 10;
				break;
		}

		// Fuel ids are joined as lower-case hex, each followed by a comma. Ids 1 and 10 give
		// "1,a,".
		String fuelIds = "";
		for (Fuel f : userData.fuels)
			fuelIds += Long.toHexString(f.getId()) + ",";
		// A fixed shift start is sent in ten-minute steps: 08:35 gives 8*6 + 35/10 = 51. Shift
		// type 0 sends 0xFF instead. The parsing of the save reply reverses both.
		Calendar cal = Calendar.getInstance();
		cal.setTime(userData.shiftTime);
		
		// Вывод сообщения о сохранении
		Util.showConnectingDialog(this);
		// The plain password is sent only if it was entered in this activity. Otherwise an empty
		// string goes in its place. isModified is cleared by the save reply, so a save that
		// fails still asks before leaving.
		Util.setConnectingDialogText("Сохранение"); 
		// Передача данных пользователя
		dataProvider.saveUser(userData.index, userData.name, 
				userData.dayLimit, userData.addLimit, 
				addLimitTypeCode, userData.rights,
				userData.date, userData.userID, 
				userData.key, (isPasswordModified ? userData.password : ""),
				(userData.shiftType == 0 ? 0xFF : cal.get(Calendar.HOUR_OF_DAY)*6+cal.get(Calendar.MINUTE)/10),
				userData.tables, fuelIds);
	}
	
	// Вывод диалога сохранения
	private void showSaveDialog() {
		// With unsaved edits, "Yes" starts a save and "No" closes without saving. Without edits,
		// the activity closes at once.
		if (isModified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Данные изменены")
				.setMessage("Сохранить?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The save runs with the current saveAndExit. The activity finishes only
						// when a successful reply arrives and that flag is true.
						saveData();
					}
					
				})
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Discards the edits and closes with RESULT_CANCELED.
						dismissData();
					}
				});
			AlertDialog d = builder.create();
			d.show();
		} else
			dismissData();
	}
	
	/**
	 * Every save path (menu items, save button, leave dialog) goes through here into saveUser.
	 */
	private void saveData() {
		// Сохранение пользователя
		saveUser();
	}
	
	/**
	 * Closes without sending anything to the device.
	 */
	private void dismissData() {
		// Выход без сохранения
		setResult(RESULT_CANCELED);
		// RESULT_CANCELED tells the caller that no save took place, as opposed to the RESULT_OK
		// set after a successful save reply.
		finish();
	}
}
