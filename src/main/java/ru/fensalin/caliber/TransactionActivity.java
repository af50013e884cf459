/*
 * Shows one fuel dispensing record, a TransactionData, in read-only text views, with the device
 * name from CaliberApplication in a custom title bar. On first creation the record comes from the
 * launching Intent's "Data" parcelable extra, and a RetainedFragment tagged "Data" is added. On
 * re-creation that fragment is found by its tag and the record is read back from it, because
 * onDestroy stores it there. A BluetoothBroadcastReceiver is registered from onStart to onStop,
 * and the button only finishes the screen.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class TransactionActivity extends FragmentActivity{
	private TextView textviewTitle;
	private TextView textviewDate;
	private TextView textviewTime;
	private TextView textviewUser;
	private TextView textviewCar;
	private TextView textviewDozeFact;
	private TextView textviewDozeWant;
	private TextView textviewFuel;
	private TextView textviewOdometer;
	private TextView textviewDispenser;
	    
	private BluetoothBroadcastReceiver mReceiver;	
	private	TransactionData data;
    private RetainedFragment retainedFragment;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Custom title must be requested before setContentView; the title layout itself can only
        // be set after it, further down.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.transaction);
        
        // Установим наш обработчик исключений
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
		    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
        
        textviewTitle = (TextView)findViewById(R.id.textview_title);
        textviewDate = (TextView)findViewById(R.id.textview_transaction_date);
        textviewTime = (TextView)findViewById(R.id.textview_transaction_time);
        textviewUser = (TextView)findViewById(R.id.textview_transaction_name);
        textviewCar = (TextView)findViewById(R.id.textview_transaction_car);
        textviewDozeFact = (TextView)findViewById(R.id.textview_transaction_doze_fact);
        textviewDozeWant = (TextView)findViewById(R.id.textview_transaction_doze_want);
        textviewFuel = (TextView)findViewById(R.id.textview_transaction_fuel);
        textviewOdometer = (TextView)findViewById(R.id.textview_transaction_odometer);
        textviewDispenser = (TextView)findViewById(R.id.textview_transaction_dispenser);
        
        // проверим наличие фрагмента, если его нет - создадим
        FragmentManager fm = getSupportFragmentManager();
        retainedFragment = (RetainedFragment)fm.findFragmentByTag("Data");
        // No fragment with this tag means a fresh start, so the record is taken from the Intent
        // instead of the fragment.
        if(retainedFragment == null) {
            // извлечь данные из Intent
    		Bundle extras = getIntent().getExtras(); 
            if(extras != null) {
            	data = extras.getParcelable("Data");
            }
        	retainedFragment = new RetainedFragment();
        	fm.beginTransaction().add(retainedFragment, "Data").commit();
        }
		else {
			// восстановим данные и фрагмента
			data = (TransactionData)retainedFragment.getData("Data");
		}

		// Runs after either branch has resolved data, so the views are filled the same way on
		// first start and on re-creation.
		setViews();
        
        // Must follow setContentView and the FEATURE_CUSTOM_TITLE request above; the titlebar view
        // can only be found after this call inflates it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView textView = (TextView)findViewById(R.id.titlebar);
        CaliberApplication app = (CaliberApplication) getApplication();
        textView.setText(app.getDeviceName());	    
    }

	@Override
	protected void onStart() {
		super.onStart();

    	// зарегистрируем широковещательный приемник
        mReceiver = new BluetoothBroadcastReceiver(this);
        // One receiver serves both filters, so the single unregisterReceiver call in onStop
        // removes both registrations.
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));        
        this.registerReceiver(mReceiver, new IntentFilter("Thread ended"));        
	}

	@Override
	protected void onStop() {
        // отменим регистрацию широковещательного приемника
		this.unregisterReceiver(mReceiver);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// сохранить данные в фрагменте
		retainedFragment.setData("Data", data);
		super.onDestroy();
	}

	private void setViews() {
		// index is the zero-based list position, so position 0 is titled number 1.
		textviewTitle.setText("Отлив №" + (data.index+1));
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		textviewDate.setText(sdf.format(data.date));
		
		sdf = new SimpleDateFormat("HH:mm:ss");
		textviewTime.setText(sdf.format(data.date));
		textviewUser.setText(data.user);
		textviewCar.setText(data.car);
		// Doses are kept as whole hundredths, so 1250 is shown as 12.50 (the decimal separator
		// follows the default locale).
		textviewDozeFact.setText(String.format("%.2f", data.dozeFact/100.0f));
		textviewDozeWant.setText(String.format("%.2f", data.dozeWant/100.0f));
		textviewFuel.setText(data.fuelName);
		textviewOdometer.setText(String.valueOf(data.odometer));
		textviewDispenser.setText(String.valueOf(data.dispenser));
	}
	
	public void onButtonClick(View v) {
		// Closes this screen and returns to the activity that started it.
		finish();

	}		
}
