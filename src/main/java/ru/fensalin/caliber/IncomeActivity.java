/*
 * Shows one income record as read-only text. onCreate takes an IncomeData from the launching
 * intent, or from the fragment tagged "Data" when that fragment already exists, and fills the text
 * views from it. onDestroy hands the same object back to that fragment. While the activity is
 * started, a broadcast receiver listens for Bluetooth state changes and for a "Thread ended"
 * action. The button only closes the screen.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class IncomeActivity extends FragmentActivity
{
	/**
	 * Record shown on screen. It is set once in onCreate and stored back into the retained
	 * fragment in onDestroy.
	 */
	private IncomeData data;
	private TextView textviewTitle, textviewType, textviewStart, textviewEnd, textviewTTN, textviewUsername, textviewCar,
	textviewFuel, textviewTankNumber, textviewDozeFact, textviewDozeTTN;
    private RetainedFragment retainedFragment;
    /**
     * Created anew on every onStart and unregistered in onStop, so each instance is registered
     * only while the activity is started.
     */
    private BluetoothBroadcastReceiver mReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set; the title layout itself is applied further down.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.income);
		// Installs the handler only if one is not already the default, so re-creating the activity
		// does not replace it again each time.
		if (!(Thread.getDefaultUncaughtExceptionHandler()
				instanceof CustomExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}
        
        textviewTitle = (TextView)findViewById(R.id.textview_title);
        textviewType = (TextView)findViewById(R.id.textview_income_type);
        textviewStart = (TextView)findViewById(R.id.textview_income_start);
        textviewEnd = (TextView)findViewById(R.id.textview_income_end);
        textviewTTN = (TextView)findViewById(R.id.textview_income_ttn);
        textviewUsername = (TextView)findViewById(R.id.textview_income_username);
        textviewCar = (TextView)findViewById(R.id.textview_income_car);
        textviewFuel = (TextView)findViewById(R.id.textview_income_fuel);
        textviewTankNumber = (TextView)findViewById(R.id.textview_income_tanknumber);
        textviewDozeFact = (TextView)findViewById(R.id.textview_income_dozefact);
        textviewDozeTTN = (TextView)findViewById(R.id.textview_income_dozettnn);

        retainedFragment = (RetainedFragment) getSupportFragmentManager()
                .findFragmentByTag("Data");
        // No fragment under "Data" means a first launch: data comes from the intent extras and a
        // new fragment is added for later re-creations. Otherwise the copy that onDestroy stored
        // in the fragment is used.
        if (retainedFragment == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
        		data = extras.getParcelable("Data");
            }
            retainedFragment = new RetainedFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(retainedFragment, "Data").commit();
        } else {
    		data = (IncomeData) retainedFragment.getData("Data");
        }
        setViews();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titlebar = (TextView) findViewById(R.id.titlebar);
		titlebar.setText(((CaliberApplication) getApplication()).getDeviceName());
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		mReceiver = new BluetoothBroadcastReceiver(this);
		// One receiver gets two filters, so it receives both the system adapter-state broadcast
		// and the app's own "Thread ended" broadcast.
		registerReceiver(mReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));
	}
	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}
    @Override
    protected void onDestroy() 
    {
    	// Saves the record under the same "Data" key that onCreate reads from an existing
    	// fragment.
    	retainedFragment.setData("Data", data);
        super.onDestroy();
    }
    private void setViews()
    {
        // index is zero-based, so index 0 is shown as №1.
        textviewTitle.setText("Приход/Откачка №"+(data.index+1));
        textviewType.setText(data.incomeType);
        textviewStart.setText(data.start);
        textviewEnd.setText(data.end);
        textviewTTN.setText(data.ttn);
        textviewUsername.setText(data.username);
        textviewCar.setText(data.car);
        textviewFuel.setText(data.fuelname);
        // The int fields go through String.valueOf because setText with an int would be taken as a
        // string resource id.
        textviewTankNumber.setText(String.valueOf(data.tankNumber));
        textviewDozeFact.setText(String.valueOf(data.dozeFact));
        textviewDozeTTN.setText(String.valueOf(data.dozeTTN));
    }
    /**
     * Click handler for the layout's button; it just closes the activity.
     */
    public void onButtonClick(View button)
    {
    	finish();
    }
}
