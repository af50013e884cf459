/*
 * Shows the details of one event record on a screen and closes it from a button. The EventData
 * comes from the launching Intent on first creation and from a RetainedFragment after recreation;
 * onDestroy puts it back into that fragment. A Bluetooth broadcast receiver is registered in
 * onStart and unregistered in onStop, so it listens only while the screen is visible.
 */
package ru.fensalin.caliber;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EventActivity extends FragmentActivity {
	private BluetoothBroadcastReceiver mReceiver;
	private RetainedFragment retainedFragment;
	private EventData data;
	private TextView textviewTitle, textviewDate, textviewTime, textviewUser, textviewCar, textviewCode, textviewParam1, textviewParam2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and setFeatureInt below fills it
		// only after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.event);
		// The handler is installed only if it is not already one of ours, so reopening the screen
		// does not wrap it again.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		}

		textviewTitle = (TextView) findViewById(R.id.textview_title);
		textviewDate = (TextView) findViewById(R.id.textview_event_date);
		textviewTime = (TextView) findViewById(R.id.textview_event_time);
		textviewUser = (TextView) findViewById(R.id.textview_event_username);
		textviewCar = (TextView) findViewById(R.id.textview_event_car);
		textviewCode = (TextView) findViewById(R.id.textview_event_code);
		textviewParam1 = (TextView) findViewById(R.id.textview_event_param1);
		textviewParam2 = (TextView) findViewById(R.id.textview_event_param2);

		// Without a fragment tagged Data this is the first creation, and the extras must hold an
		// EventData under Data because setViews reads its fields; on recreation the data is read
		// back from the fragment.
		retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
		if (retainedFragment == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				data = extras.getParcelable("Data");
			}

			retainedFragment = new RetainedFragment();
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		} else {
			data = (EventData) retainedFragment.getData("Data");
		}

		setViews();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView titlebarText = (TextView) findViewById(R.id.titlebar);
		CaliberApplication application = (CaliberApplication) getApplication();
		titlebarText.setText(application.getDeviceName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start and removed in onStop, so registrations stay
		// paired.
		mReceiver = new BluetoothBroadcastReceiver(this);

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		// The same receiver also gets the custom Thread ended broadcast as well as Bluetooth state
		// changes.
		filter = new IntentFilter("Thread ended");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onStop() {
		// Unregister broadcast listeners
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The record is put into the retained fragment so that a later onCreate that finds the
		// fragment by tag can show it again.
		retainedFragment.setData("Data", data);
		super.onDestroy();
	}

	private void setViews() {
		// The stored index starts at zero, so index 0 is shown as event number 1.
		textviewTitle.setText("Событие №" + (data.index + 1));
		// The date is shown as two-digit day, two-digit month and four-digit year, and the time as
		// 24-hour hours, minutes and seconds, both in the device's default time zone.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		textviewDate.setText(dateFormat.format(data.date));
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		textviewTime.setText(timeFormat.format(data.date));
		textviewUser.setText(data.username);
		textviewCar.setText(data.car);
		textviewCode.setText(data.code);
		textviewParam1.setText(String.valueOf(data.param1));
		textviewParam2.setText(String.valueOf(data.param2));
	}

	public void onButtonClick(View view) {
		// Any button wired to this handler closes the screen.
		finish();
	}
}
