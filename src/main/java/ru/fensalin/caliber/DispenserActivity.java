/*
 * Lets the user view and edit one dispenser settings record (DispenserData), with each field shown
 * in its own TextView. Tapping a field opens a spinner, integer or decimal dialog. The dialog's
 * validated result comes back through the shared dialogResult callback, which writes it into data,
 * refreshes that one view and sets isModified. Saving shows a connecting dialog and hands data to
 * DataProvider.saveDispenser; the reply arrives in showResult, which closes the screen with
 * RESULT_OK. Back asks whether to save only when isModified is set. onDestroy writes data and the
 * flag into a fragment tagged "Data", and onCreate reads them back when it finds that fragment
 * again.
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
 * Implements OnShowResult so that DataProvider, built with this activity in onStart, can deliver
 * request replies to showResult.
 */
public class DispenserActivity extends FragmentActivity implements OnShowResult {

	
	/**
	 * Holds the record under key "Data" and the change flag under key "Modified". It is added to
	 * the fragment manager once, under the fragment tag "Data", and looked up by that tag on
	 * re-creation.
	 */
	private RetainedFragment				retainedFragment;
	
	private final String TAG = "Dispenser";
	
	/**
	 * Shows "Новая ТРК" for a record whose index is negative and "ТРК №" plus the number
	 * otherwise. dialogResult also rewrites it whenever the number is changed.
	 */
	private TextView textviewTitle;
	
	/**
	 * Each field view below is bound in onCreate, filled as a whole by setViews, and updated one
	 * at a time by the matching case in dialogResult.
	 */
	private TextView textviewEnabled;
	private TextView textviewDispenserType;
	private TextView textviewNumber;
	private TextView textviewTankNumber;
	private TextView textviewPostAddress;
	private TextView textviewPistolAddress;
	private TextView textviewNozzleAddress;
	private TextView textviewDirectStart;
	private TextView textviewSubType;
	private TextView textviewDozeMin;
	private TextView textviewDozeMax;
	private TextView textviewImpulsePerLiter;
	private TextView textviewPistolType;
	private TextView textviewValveType;
	private TextView textviewFirstImpulseTime;
	private TextView textviewNextImpulseTime;
	private TextView textviewMagneticStarterDelay;
	private TextView textviewMagneticStarterOff;
	private TextView textviewSmallStart;
	private TextView textviewImpulseValveTime;
	private TextView textviewLoweredConsumption;
	private TextView textviewConsumptionSensor;
	private TextView textviewInversion;
	private TextView textviewAdjustmentRatio;
	private TextView textviewOverflow;
	/**
	 * Has no case in onClick or dialogResult, so the counter is only displayed, never edited on
	 * this screen.
	 */
	private TextView textviewCounter;
	
	/**
	 * Created anew in every onStart and unregistered in onStop. saveDispenser refuses to send
	 * while it is still null.
	 */
	private DataProvider					dataProvider;
	
	private BluetoothBroadcastReceiver		mReceiver;

	/**
	 * The record being edited. Each dialog takes its starting value from here and dialogResult
	 * writes the result back. Several fields are scaled integers (hundredths, tenths or
	 * thousandths), and some codes are stored one above their spinner index.
	 */
	private DispenserData		data;
	
	/**
	 * Флаг наличия изменений
	 */
	private boolean							isModified					= false;
	
	/**
	 * The order matters: window feature, content view, crash handler, view lookups, record
	 * recovery, filling the views, then the custom title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView. The custom title
		// layout itself can only be set after the content view exists, which happens further down.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.dispenser);

        // Installs the handler only when the current default is not already a
        // CustomExceptionHandler, so re-creating the screen does not install another instance.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));

    	// The findViewById calls must follow setContentView, because before that they find nothing
    	// and return null.
    	textviewTitle				= (TextView)		findViewById(R.id.textview_title);
	
    	textviewEnabled				= (TextView)		findViewById(R.id.textview_dispenser_enabled);
    	textviewDispenserType	   	= (TextView)		findViewById(R.id.textview_dispenser_type);
    	textviewNumber				= (TextView)		findViewById(R.id.textview_dispenser_number);
    	textviewTankNumber		   	= (TextView)		findViewById(R.id.textview_dispenser_tanknumber);
    	textviewPostAddress		   	= (TextView)		findViewById(R.id.textview_dispenser_postaddress);
    	textviewPistolAddress		= (TextView)		findViewById(R.id.textview_dispenser_pistoladdress);
    	textviewNozzleAddress		= (TextView)		findViewById(R.id.textview_dispenser_nozzleaddress);
    	textviewDirectStart			= (TextView)		findViewById(R.id.textview_dispenser_directstart);
    	textviewSubType			   	= (TextView)		findViewById(R.id.textview_dispenser_subtype);
    	textviewDozeMin				= (TextView)		findViewById(R.id.textview_dispenser_dozemin);
    	textviewDozeMax				= (TextView)		findViewById(R.id.textview_dispenser_dozemax);
    	textviewImpulsePerLiter		= (TextView)		findViewById(R.id.textview_dispenser_impulseperliter);
    	textviewPistolType			= (TextView)		findViewById(R.id.textview_dispenser_pistoltype);
    	textviewValveType			= (TextView)		findViewById(R.id.textview_dispenser_valvetype);
    	textviewFirstImpulseTime	= (TextView)		findViewById(R.id.textview_dispenser_fisrtimpulsetime);
    	textviewNextImpulseTime		= (TextView)		findViewById(R.id.textview_dispenser_nextimpulsetime);

    	textviewMagneticStarterDelay= (TextView)		findViewById(R.id.textview_dispenser_magneticdelay);
    	textviewMagneticStarterOff	= (TextView)		findViewById(R.id.textview_dispenser_magneticoff);
    	textviewSmallStart			= (TextView)		findViewById(R.id.textview_dispenser_smallstart);
    	textviewImpulseValveTime	= (TextView)		findViewById(R.id.textview_dispenser_impulsevalvetime);
    	textviewLoweredConsumption	= (TextView)		findViewById(R.id.textview_dispenser_loweredconsumption);
    	textviewConsumptionSensor	= (TextView)		findViewById(R.id.textview_dispenser_consumptionsensor);
    	textviewInversion			= (TextView)		findViewById(R.id.textview_dispenser_inversion);
    	textviewAdjustmentRatio		= (TextView)		findViewById(R.id.textview_dispenser_adjustmentratio);
    	textviewOverflow			= (TextView)		findViewById(R.id.textview_dispenser_overflow);
    	textviewCounter				= (TextView)		findViewById(R.id.textview_dispenser_counter);

    	// поиск сохранённых данных
    	retainedFragment = (RetainedFragment)getSupportFragmentManager().findFragmentByTag("Data");
    	// No fragment under the tag means this is a first start, so the record comes from the
    	// launching intent. A found fragment means re-creation, so the values saved in onDestroy
    	// are used instead.
    	if (retainedFragment==null){
    		// данные не найдены, собираем с нуля
    		Bundle extra = getIntent().getExtras();
    		// The record arrives as a parcelable extra under the key "Data".
    		if (extra!=null)
        		data			= (DispenserData)extra.getParcelable("Data");
    		// The fragment is kept in the field at once because commit is applied later. onDestroy
    		// writes into this same reference.
    		retainedFragment = new RetainedFragment();
    		getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		}else {
    		// данные найдены
    		data = (DispenserData)retainedFragment.getData("Data");
    		// The flag is stored as a boxed Boolean and unboxed by the cast.
    		isModified = (Boolean) retainedFragment.getData("Modified");
		}
    	
    	// если настройки не сохранены, то принудительно включаем сохранение
    	if (data.index<0)
    		isModified = true;
    	
    	// Runs only once data is settled, because every view text is derived from it.
    	setViews();
    	
        // Shows the device name that the application object holds in the custom title bar.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView titlebar = (TextView)findViewById(R.id.titlebar);
        titlebar.setText(((CaliberApplication)getApplication()).getDeviceName());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so the receiver is active only while
		// the screen is visible. One instance serves both filters, and a single unregisterReceiver
		// removes it from both. The data provider likewise.
		dataProvider = new DataProvider(this);
		mReceiver = new BluetoothBroadcastReceiver(this);
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        this.registerReceiver(mReceiver, new IntentFilter("Thread ended"));
	}
	
	/**
	 * Undoes what onStart registered. It also dismisses the connecting dialog, so a save still in
	 * progress does not leave it showing over a stopped screen.
	 */
	@Override
	protected void onStop() {
		this.unregisterReceiver(mReceiver);
		dataProvider.unregister();
		Util.dismissConnectingDialog();
		super.onStop();
	}
	
	/**
	 * Runs both on re-creation and after finish(). The record and flag are written in either case,
	 * but onCreate reads them only if it later finds the fragment again.
	 */
	@Override
	protected void onDestroy() {
		// поместить данные в фрагмент-хранилище
    	retainedFragment.setData("Data", data);
    	retainedFragment.setData("Modified", isModified);
		super.onDestroy();
	}
	
	/**
	 * Replaces the default back behaviour and does not call super. The screen therefore closes
	 * only through dismissData or a successful save reply.
	 */
	@Override
	public void onBackPressed() {
		showSaveDialog();
	}
	
    /**
     * Dispatches on the clicked view's id. Save goes straight to saveDispenser without a prompt,
     * even when nothing was changed.
     */
    public void onButtonClick(View v) {
    	switch(v.getId()){
	    	case R.id.button_back:
	    		showSaveDialog();
	    		break;
	    	case R.id.button_save:
	    		saveData();
	    		break;
    	}
    }
	
    // обработчик результатов диалогов
	private OnDialogResult dialogResult = new OnDialogResult() {
		
		// callbackID is the id of the tapped view that onClick passed to newInstance, so the cases
		// mirror onClick's cases. The casts expect an Integer from spinner and integer dialogs and
		// a Float from decimal dialogs.
		@Override
		public void finish(int type, Object result, int callbackID) {
			// Set before the switch, so any confirmed dialog counts as a change, even one that
			// returns the old value.
			isModified = true;
			switch(callbackID){
			case R.id.textview_dispenser_enabled:
				data.enabled = (Integer)result;
				// enabled stores the spinner index directly: 0 is "Нет" and 1 is "Да".
				textviewEnabled.setText(data.enabled==1 ? "Да" : "Нет");
				break;
			case R.id.textview_dispenser_type:
				data.dispenserType = (Integer)result;
				// The stored code is the spinner index, so it must stay within the bounds of the
				// dispenserTypes array that setViews also indexes.
				textviewDispenserType.setText(DispenserData.dispenserTypes[data.dispenserType]);
				break;
			case R.id.textview_dispenser_number:
				data.number = (Integer)result;
				textviewNumber.setText(String.valueOf(data.number));
				// The title follows the number, so a renumbered record shows "ТРК №" plus its new
				// number at once.
				textviewTitle.setText("ТРК №" + data.number);
				break;
			case R.id.textview_dispenser_tanknumber:
				data.tankNumber = (Integer)result;
				textviewTankNumber.setText(String.valueOf(data.tankNumber));
				break;
			case R.id.textview_dispenser_postaddress:
				data.postAddress = (Integer)result;
				textviewPostAddress.setText(String.valueOf(data.postAddress));
				break;
			case R.id.textview_dispenser_pistoladdress:
				data.pistolAddress = (Integer)result;
				textviewPistolAddress.setText(String.valueOf(data.pistolAddress));
				break;
			case R.id.textview_dispenser_nozzleaddress:
				data.nozzleAddress = (Integer)result;
				textviewNozzleAddress.setText(String.valueOf(data.nozzleAddress));
				break;
			case R.id.textview_dispenser_directstart:
				// Stored as index plus one: "Нет" (index 0) is saved as 1 and "Да" (index 1) as 2.
				// The check against 2 and onClick's directStart-1 rely on this.
				data.directStart = (Integer)result+1;
				textviewDirectStart.setText((data.directStart==2) ? "Да" : "Нет");
				break;
			case R.id.textview_dispenser_subtype:
				data.subType = (Integer)result;
				textviewSubType.setText(String.valueOf(data.subType));
				break;
			case R.id.textview_dispenser_dozemin:
				// Litres are stored in hundredths, rounded: 2.5 becomes 250.
				data.dozeMin = Math.round((Float)result*100);
				// After an edit the view shows String.valueOf of the float, so 250 displays as
				// "2.5". setViews formats the same value with "%.2f" as "2.50", using the locale's
				// decimal separator.
				textviewDozeMin.setText(String.valueOf(data.dozeMin/100f));
				break;
			case R.id.textview_dispenser_dozemax:
				// Unlike dozeMin, this field is kept unscaled as whole units.
				data.dozeMax = (Integer)result;
				textviewDozeMax.setText(String.valueOf(data.dozeMax));
				break;
			case R.id.textview_dispenser_impulseperliter:
				data.impulsePerLiter = (Integer)result;
				textviewImpulsePerLiter.setText(String.valueOf(data.impulsePerLiter));
				break;
			case R.id.textview_dispenser_pistoltype:
				data.pistolType = (Integer)result;
				textviewPistolType.setText(DispenserData.pistolTypes[data.pistolType]);
				break;
			case R.id.textview_dispenser_valvetype:
				data.valveType = (Integer)result;
				textviewValveType.setText(DispenserData.valveTypes[data.valveType]);
				break;
			case R.id.textview_dispenser_fisrtimpulsetime:
				data.firstImpulseTime = (Integer)result;
				textviewFirstImpulseTime.setText(String.valueOf(data.firstImpulseTime));
				break;
			case R.id.textview_dispenser_nextimpulsetime:
				data.nextImpulseTime = (Integer)result;
				textviewNextImpulseTime.setText(String.valueOf(data.nextImpulseTime));
				break;
			case R.id.textview_dispenser_magneticdelay:
				// Stored in tenths, not hundredths. An entry of 1.25 becomes 12.5, which
				// Math.round turns into 13, displayed as 1.3.
				data.magneticStarterDelay = Math.round((Float)result*10);
				textviewMagneticStarterDelay.setText(String.valueOf(data.magneticStarterDelay/10f));
				break;
			case R.id.textview_dispenser_magneticoff:
				// Stored in hundredths like the others.
				data.magneticStarterOff = Math.round((Float)result*100);
				textviewMagneticStarterOff.setText(String.valueOf(data.magneticStarterOff/100f));
				break;
			case R.id.textview_dispenser_smallstart:
				// Math.round absorbs float error. 0.29f*100 is 28.999998, which rounds to 29,
				// whereas a plain cast would store 28.
				data.smallStart = Math.round((Float)result*100);
				textviewSmallStart.setText(String.valueOf(data.smallStart/100f));
				break;
			case R.id.textview_dispenser_impulsevalvetime:
				data.impulseValveTime = Math.round((Float)result*100);
				textviewImpulseValveTime.setText(String.valueOf(data.impulseValveTime/100f));
				break;
			case R.id.textview_dispenser_loweredconsumption:
				data.loweredConsumption = Math.round((Float)result*100);
				textviewLoweredConsumption.setText(String.valueOf(data.loweredConsumption/100f));
				break;
			case R.id.textview_dispenser_consumptionsensor:
				// Stored one-based. The stored value minus one indexes consumptionSensorTypes, and
				// onClick subtracts one again to preselect the spinner.
				data.consumptionSensor = (Integer)result+1;
				textviewConsumptionSensor.setText(DispenserData.consumptionSensorTypes[data.consumptionSensor-1]);
				break;
			case R.id.textview_dispenser_inversion:
				// Same one-based coding as consumptionSensor, against the inversionTypes array.
				data.inversion = (Integer)result+1;
				textviewInversion.setText(DispenserData.inversionTypes[data.inversion-1]);
				break;		
			case R.id.textview_dispenser_adjustmentratio:
				data.adjustmentRatio = (Integer)result;
				textviewAdjustmentRatio.setText(String.valueOf(data.adjustmentRatio));
				break;
			case R.id.textview_dispenser_overflow:
				// Stored in thousandths but displayed truncated to two decimals. The stored value
				// is divided by 10 and floored, then divided by 100, so 2.567 becomes 2567, then
				// 256, then 2.56, and the third digit is dropped rather than rounded.
				data.overflow = Math.round((Float)result*1000);
				textviewOverflow.setText(String.valueOf(Math.floor((data.overflow/10))/100));
				break;
			}
		}
	};
	
	/**
	 * Each case builds a dialog with a title, the current value converted back into the units the
	 * user types, and v.getId() as the callback id that dialogResult switches on. Spinners get a
	 * preselected index; integer and decimal dialogs get a validator that sees the raw typed
	 * string.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.textview_dispenser_enabled:
		{
			// data.enabled is used directly as the preselected index, matching how dialogResult
			// stores it.
			DialogSpinner dialog =  DialogSpinner.newInstance("Включена", new String[]{"Нет", "Да"}, data.enabled, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_type:
		{
			DialogSpinner dialog =  DialogSpinner.newInstance("Тип ТРК", DispenserData.dispenserTypes, data.dispenserType, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_number:
		{
			// Same validator shape in every numeric case. An empty string is rejected first.
			// parseInt throws for non-digits and for values outside int range, which the catch
			// reports as "некорректные символы". Only then is the range checked, so "9" fails here
			// while "08" parses to 8 and passes. Inside validate, the parameter named data hides
			// the activity's data field.
			DialogInteger dialog =  DialogInteger.newInstance("Номер ТРК", String.valueOf(data.number), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<1 || number>8)
							return new ValidationResult(false, "число должно быть в диапазоне от 1 до 8");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_tanknumber:
		{
			// Tank number accepts 1 to 32.
			DialogInteger dialog =  DialogInteger.newInstance("Номер резервуара", String.valueOf(data.tankNumber), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<1 || number>32)
							return new ValidationResult(false, "число должно быть в диапазоне от 1 до 32");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_postaddress:
		{
			// Post address accepts 0 to 31; the pistol address below uses the same range.
			DialogInteger dialog =  DialogInteger.newInstance("Адрес поста", String.valueOf(data.postAddress), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<0 || number>31)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 31");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_pistoladdress:
		{
			DialogInteger dialog =  DialogInteger.newInstance("Адрес пистолета", String.valueOf(data.pistolAddress), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<0 || number>31)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 31");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_nozzleaddress:
		{
			// The upper bound 99999999 still fits in an int, so parseInt does not overflow on any
			// accepted value.
			DialogInteger dialog =  DialogInteger.newInstance("Номер насадки", String.valueOf(data.nozzleAddress), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<0 || number>99999999)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 99999999");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_directstart:
		{
			// Subtracts one to turn the stored 1 or 2 back into spinner index 0 or 1.
			DialogSpinner dialog =  DialogSpinner.newInstance("Прямой пуск", new String[]{"Нет", "Да"}, data.directStart-1, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_subtype:
		{
			// Subtype accepts 0 to 127.
			DialogInteger dialog =  DialogInteger.newInstance("Подтип ТРК", String.valueOf(data.subType), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<0 || number>127)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 127");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_dozemin:
		{
			// Shows hundredths as litres, so 250 appears as "2.5". Accepted entries from 0 to 10
			// are stored as 0 to 1000.
			DialogDecimal dialog =  DialogDecimal.newInstance("Доза min, л", String.valueOf(data.dozeMin/100f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>10)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 10.0");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_dozemax:
		{
			// Integer input from 0 to 50000, with no scaling, matching the unscaled dozeMax case
			// in dialogResult.
			DialogInteger dialog =  DialogInteger.newInstance("Доза max, л", String.valueOf(data.dozeMax), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<0 || number>50000)
							return new ValidationResult(false, "число должно быть в диапазоне от 0 до 50000");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_impulseperliter:
		{
			// Impulses per litre accept 1 to 255. Both impulse-time dialogs below use the same
			// range.
			DialogInteger dialog =  DialogInteger.newInstance("Количество импульсов на литр", String.valueOf(data.impulsePerLiter), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<1 || number>255)
							return new ValidationResult(false, "число должно быть в диапазоне от 1 до 255");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_pistoltype:
		{
			DialogSpinner dialog =  DialogSpinner.newInstance("Тип пистолета", DispenserData.pistolTypes, data.pistolType, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_valvetype:
		{
			DialogSpinner dialog =  DialogSpinner.newInstance("Тип клапана", DispenserData.valveTypes, data.valveType, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_fisrtimpulsetime:
		{
			DialogInteger dialog =  DialogInteger.newInstance("Время первого импульса, c", String.valueOf(data.firstImpulseTime), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<1 || number>255)
							return new ValidationResult(false, "число должно быть в диапазоне от 1 до 255");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_nextimpulsetime:
		{
			DialogInteger dialog =  DialogInteger.newInstance("Время следующего импульса, c", String.valueOf(data.nextImpulseTime), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<1 || number>255)
							return new ValidationResult(false, "число должно быть в диапазоне от 1 до 255");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_magneticdelay:
		{
			// Shown and parsed in tenths. Entries from 0 to 5.0 are stored as 0 to 50.
			DialogDecimal dialog =  DialogDecimal.newInstance("Задержка магнитного пускателя, с", String.valueOf(data.magneticStarterDelay/10f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>5)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 5.0");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_magneticoff:
		{
			// The bound is the float literal 2.55f, and typing "2.55" parses to that same float,
			// so the boundary passes and is stored as 255.
			DialogDecimal dialog =  DialogDecimal.newInstance("Отключение магнитного пускателя, л", String.valueOf(data.magneticStarterOff/100f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>2.55f)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 2.55");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_smallstart:
		{
			// Same 0 to 2.55 range and hundredths scaling as the magnetic starter switch-off
			// value.
			DialogDecimal dialog =  DialogDecimal.newInstance("Малый пуск, л", String.valueOf(data.smallStart/100f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>2.55f)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 2.55");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_impulsevalvetime:
		{
			// The lower bound 0.01 means the stored value is at least 1 after scaling by 100.
			DialogDecimal dialog =  DialogDecimal.newInstance("Время импульсного клапана, с", String.valueOf(data.impulseValveTime/100f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0.01f || number>2.55f)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.01 до 2.55");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_loweredconsumption:
		{
			DialogDecimal dialog =  DialogDecimal.newInstance("Пониженный расход, л", String.valueOf(data.loweredConsumption/100f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>2.55f)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 2.55");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_consumptionsensor:
		{
			// Subtracts one because the sensor code is stored one-based.
			DialogSpinner dialog =  DialogSpinner.newInstance("Датчик расхода", DispenserData.consumptionSensorTypes, data.consumptionSensor-1, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_inversion:
		{
			DialogSpinner dialog =  DialogSpinner.newInstance("Инверсия счетных импульсов", DispenserData.inversionTypes, data.inversion-1, v.getId());
			dialog.setOnResult(dialogResult);
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_adjustmentratio:
		{
			// Accepts only 800 to 1200, with no scaling.
			DialogInteger dialog =  DialogInteger.newInstance("Юстировочный коэффициент", String.valueOf(data.adjustmentRatio), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						int number = Integer.parseInt(s);
						if (number<800 || number>1200)
							return new ValidationResult(false, "число должно быть в диапазоне от 800 до 1200");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		case R.id.textview_dispenser_overflow:
		{
			// Opens with all three decimals (overflow/1000f), although the field view shows only
			// two truncated ones. Entries from 0 to 11.0 are stored as up to 11000.
			DialogDecimal dialog =  DialogDecimal.newInstance("Перелив, л", String.valueOf(data.overflow/1000f), v.getId());
			dialog.setOnResult(dialogResult);
			dialog.setOnValidate(new OnValidate() {
				
				@Override
				public ValidationResult validate(Object data) {
					
					String s = (String) data;
					if (s.length()==0)
						return new ValidationResult(false, "пустая строка ввода");
					
					try{
						float number = Float.parseFloat(s);
						if (number<0 || number>11.0)
							return new ValidationResult(false, "число должно быть в диапазоне от 0.0 до 11.00");
					}catch (Exception e){
						return new ValidationResult(false, "некорректные символы");
					}
					
					return new ValidationResult(true);
				}
			});
			dialog.show(getSupportFragmentManager(), "");
			break;
		}
		}
	}

	/**
	 * Fills every view from data in one pass. The type arrays are indexed with the stored codes,
	 * so those codes must be in bounds. Decimal fields use String.format with fixed places, so the
	 * separator follows the default locale.
	 */
	private void setViews(){
		
    	if (data.index<0)
			textviewTitle.setText("Новая ТРК");
    	else
			textviewTitle.setText("ТРК №" + data.number);

    	textviewEnabled.setText(data.enabled==1 ? "Да" : "Нет");
    	textviewDispenserType.setText(DispenserData.dispenserTypes[data.dispenserType]);
    	textviewNumber.setText(String.valueOf(data.number));
    	textviewTankNumber.setText(String.valueOf(data.tankNumber));
    	textviewPostAddress.setText(String.valueOf(data.postAddress));
    	textviewPistolAddress.setText(String.valueOf(data.pistolAddress));
    	textviewNozzleAddress.setText(String.valueOf(data.nozzleAddress));
    	textviewDirectStart.setText((data.directStart==2) ? "Да" : "Нет");
    	textviewSubType.setText(String.valueOf(data.subType));
    	textviewDozeMin.setText(String.format("%.2f", data.dozeMin/100f));
    	textviewDozeMax.setText(String.valueOf(data.dozeMax));
    	textviewImpulsePerLiter.setText(String.valueOf(data.impulsePerLiter));
    	textviewPistolType.setText(DispenserData.pistolTypes[data.pistolType]);
    	textviewValveType.setText(DispenserData.valveTypes[data.valveType]);
    	textviewFirstImpulseTime.setText(String.valueOf(data.firstImpulseTime));
    	textviewNextImpulseTime.setText(String.valueOf(data.nextImpulseTime));

    	textviewMagneticStarterDelay.setText(String.format("%.1f", data.magneticStarterDelay/10f));
    	textviewMagneticStarterOff.setText(String.format("%.2f",data.magneticStarterOff/100f));
    	textviewSmallStart.setText(String.format("%.2f",data.smallStart/100f));
    	textviewImpulseValveTime.setText(String.format("%.2f",data.impulseValveTime/100f));
    	textviewLoweredConsumption.setText(String.format("%.2f",data.loweredConsumption/100f));
    	textviewConsumptionSensor.setText(DispenserData.consumptionSensorTypes[data.consumptionSensor-1]);
    	textviewInversion.setText(DispenserData.inversionTypes[data.inversion-1]);
    	textviewAdjustmentRatio.setText(String.valueOf(data.adjustmentRatio));
    	textviewOverflow.setText(String.format("%.2f",Math.floor((data.overflow/10))/100));
    	// The counter uses the same truncating divide-by-10, floor, divide-by-100 path as
    	// overflow: 12345 shows as 12.34.
    	textviewCounter.setText(String.format("%.2f",Math.floor((data.counter/10))/100));
		
	}
	
	/**
	 * Диалог сохранения данных
	 */
	private void showSaveDialog(){
		// Prompts only when something changed. "Да" saves, which closes the screen only once the
		// reply arrives; "Нет" discards, and an unmodified record closes at once.
		if (isModified){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Данные изменены")
					.setMessage("Сохранить?")
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							saveData();
						}
					})
					.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissData();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else
			dismissData();
	}
	
	/**
	 * Сохранить ТРК
	 */
	private void saveData(){
		// Kept as a separate step from saveDispenser; both the save button and the prompt's "Да"
		// go through here.
		saveDispenser();
	}
	
	/**
	 * Отклонить изменения
	 */
	private void dismissData(){
		// Returns RESULT_CANCELED, so the edits held in data are not reported as saved.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Does not close the screen itself. It sends the record, and showResult decides the outcome
	 * when the reply comes back.
	 */
	private void saveDispenser() {
		if (dataProvider==null){
			Toast.makeText(getApplicationContext(), "Источник данных не инициализирован!", Toast.LENGTH_SHORT).show();
			return;
		}
		// The connecting dialog stays up until showResult dismisses it in any of its branches, or
		// until onStop does.
		Util.showConnectingDialog(this);
		Util.setConnectingDialogText("Сохранение");
		dataProvider.saveDispenser(data);
	}

	/**
	 * Handles the reply to the save request. A successful result is decoded, then dispatched on
	 * the request id. Timeouts and other failures only show a toast and drop the connecting
	 * dialog, leaving the screen open for another try.
	 */
	@Override
	public void showResult(Request request) {

		if (request.getResult()==Request.Result.ok){
			byte[] buffer = request.getReceiveBuffer();
			try {
				// Skips the first 7 bytes of the reply and decodes the rest as Windows-1251
				// (Java's "Cp1251"). A buffer shorter than 7 bytes makes the String constructor
				// throw, which ends in the catch below.
				String s = new String(buffer, 7, (buffer.length)-7, "Cp1251");
				CSVParser parser = CSVParser.parse(s, CSVFormat.DEFAULT);
				// Only the first CSV record is used. If there is none, get(0) throws. Because
				// parsing comes before the switch, even an ID_DISPENSER reply without a parseable
				// record ends in the catch and leaves the screen open.
				CSVRecord r = parser.getRecords().get(0);

				switch (request.getId()) {
				// Request.ID_DISPENSER is treated as the save reply. This is the only path that sets RESULT_OK and
				// closes the screen.
				case Request.ID_DISPENSER:
					Util.dismissConnectingDialog();
					Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
					break;
				default:
					// Logs the first field of the record together with the unexpected request id.
					Log.e(TAG, "Неверный тип запроса: " + r.get(0) + "[" + request.getId() + "]");
					Util.dismissConnectingDialog();
					break;
				}
			}catch (Exception e){
				// Any decoding or parsing failure only closes the connecting dialog and logs the
				// error; the screen stays open with its changes.
				Util.dismissConnectingDialog();
				Log.e(TAG, "ShowResult exception: " + e.getMessage(), e);
			}
		}else if (request.getResult()==Request.Result.timeout){
			// A timeout leaves data and isModified untouched, so the user can save again or
			// discard.
			Toast.makeText(getApplicationContext(), "Таймаут запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}else{
			// Covers every result other than ok and timeout with one generic message.
			Toast.makeText(getApplicationContext(), "Ошибка запроса", Toast.LENGTH_SHORT).show();
			Util.dismissConnectingDialog();
		}
	}
	
}
