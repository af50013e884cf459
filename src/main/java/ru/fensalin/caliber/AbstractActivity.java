/*
 * Base for editing screens that carry one AbstractData object between launches and rotations and
 * talk to the device through a DataProvider. onCreate takes the object from the intent on first
 * launch or from the retained "Data" fragment after recreation, and onDestroy writes it back
 * there. Each onStart builds a fresh receiver and DataProvider that onStop releases, so subclasses
 * can use them only between those two calls. Back and the back button lead to a save prompt when
 * isModified is set; subclasses supply saveData, setViews and showResult.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

public abstract class AbstractActivity extends FragmentActivity implements OnShowResult {
	protected DataProvider dataProvider;
	protected AbstractData data;
	protected ProgressDialog connectingDialog;
	protected RetainedFragment retainedFragment; 
	protected BluetoothBroadcastReceiver mReceiver;
	/**
	 * Set in onCreate when the loaded object has a negative index, and read by showSaveDialog to
	 * decide whether leaving asks to save.
	 */
	protected boolean isModified = false;
	protected abstract void saveData();
	protected abstract void setViews();
	public abstract void showResult(Request request);

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Finding a fragment under the "Data" tag means the activity is being recreated; its
		// absence marks a first launch, which reads the object from the intent extras.
		retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
		if (retainedFragment == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				data = extras.getParcelable("Data");
			}
			retainedFragment = new RetainedFragment();
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		} else {
			data = (AbstractData) retainedFragment.getData("Data");
		}
		// A negative index counts as unsaved, so leaving such an object prompts to save even with
		// no edits; data must be non-null here, so a first launch needs the "Data" extra.
		if (data.index < 0) {
			isModified = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Views are refilled on every start, not only after onCreate.
		setViews();
		mReceiver = new BluetoothBroadcastReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(mReceiver, new IntentFilter("Thread ended"));
		dataProvider = new DataProvider(this);		
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		dataProvider.unregister();
		Util.dismissConnectingDialog();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		retainedFragment.setData("Data", data);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		showSaveDialog();
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			showSaveDialog();
			break;
		case R.id.button_save:
			saveData();
			break;
		}
	}

	public void onClick(View v) {
	}

	/**
	 * Returns the reply bytes only for an ok result; on a timeout or any other result it shows a
	 * toast, closes this activity's progress dialog and returns null, so callers must check for
	 * null.
	 */
	protected byte[] getRequestData(final Request request) {
		byte[] data;
		if (request.getResult() == Request.Result.ok) {
			data = request.getReceiveBuffer();
		} else if (request.getResult() == Request.Result.timeout) {
			Toast.makeText(getApplicationContext(), "Таймаут запроса",
					Toast.LENGTH_SHORT).show();
			dismissConnectingDialog();
			data = null;
		} else {
			Toast.makeText(getApplicationContext(), "Ошибка запроса",
					Toast.LENGTH_SHORT).show();
			dismissConnectingDialog();
			data = null;
		}
		return data;
	}
	
	/**
	 * With no changes the screen closes as cancelled at once; otherwise Yes calls saveData and No
	 * closes as cancelled.
	 */
	private void showSaveDialog() {
		if (isModified) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Данные изменены")
					.setMessage("Сохранить?")
					.setPositiveButton("Да",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									saveData();
								}
							})
					.setNegativeButton("Нет",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dismissData();
								}
							});
			AlertDialog d = builder.create();
			d.show();
		} else {
			dismissData();
		}
	}

	private void dismissData() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void showConnectingDialog() {
		connectingDialog = new ProgressDialog(this);
		connectingDialog.setTitle("Загрузка...");
		connectingDialog.setMessage("Пожалуйста, подождите");
		connectingDialog.setCancelable(false);
		connectingDialog.show();

	}

	protected void dismissConnectingDialog() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
		}
	}

	protected void setConnectingDialog(String text) {
		if (connectingDialog != null) {
			connectingDialog.setMessage(text);
		}
	}

}
