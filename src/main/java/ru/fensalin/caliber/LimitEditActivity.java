/*
 * Lets the user edit one limit record (fuel, amount in litres, action) and returns it to the
 * calling activity as a result. On first creation the limit, fuel list and user index come from
 * intent extras. A retained fragment tagged "Data" carries the limit, fuel list and modified flag
 * across recreation: onDestroy writes them and the next onCreate reads them back. Taps on the
 * value views open spinner or integer dialogs, and every result passes through one callback that
 * updates the limit and its view and marks it modified. Leaving asks to save only when something
 * changed.
 */
package ru.fensalin.caliber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

public class LimitEditActivity extends FragmentActivity {

	/**
	 * Set by any dialog result, even one that picks the current value, and for a new limit; it
	 * decides whether leaving asks to save.
	 */
	private boolean isModified = false;
	/**
	 * Fuel names in the same order as fuelsData.getFuels(), so a spinner position maps back to a
	 * fuel through getFuelByIndex.
	 */
	private String[] fuelNames;

	private RetainedFragment retainedFragment;

	private long userIndex;

	private TextView textViewFuel;
	private TextView textViewAmount;
	private TextView textViewAction;
	private TextView textViewCounterIn;
	private TextView textViewCounterOut;

	private Limit limit;
	private FuelsData fuelsData;

	private OnDialogResult dialogResult = new OnDialogResult() {

		@Override
		public void finish(int type, Object result, int callbackID) {
			isModified = true;
			switch(type){
				case OnDialogResult.TYPE_SPINNER:{
					// Both spinners share this type, so their view id passed as callbackID picks the
					// field.
					switch(callbackID){
						case 	R.id.textview_limitedit_fuel:{
							// The spinner result is a list position, so it is turned into the
							// fuel's id before being stored.
							limit.fuelId = fuelsData.getFuelByIndex((Integer) result).getId();
							textViewFuel.setText(fuelsData.getFuelName(limit.fuelId));
							break;
						}
						case	R.id.textview_limitedit_action:{
							// The action is stored as an index into Limit.actionTypes, the same
							// array the spinner shows.
							limit.action = (int) result;
							textViewAction.setText(Limit.actionTypes[limit.action]);
							break;
						}
					}
					break;
				}
				case	OnDialogResult.TYPE_INTEGER:{
					limit.amount = (int) result;
					textViewAmount.setText(String.valueOf(limit.amount));
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.limit_edit);
		// The instanceof check stops each recreation from wrapping the handler again.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));

		textViewFuel = (TextView)findViewById(R.id.textview_limitedit_fuel);
		textViewAmount = (TextView)findViewById(R.id.textview_limitedit_amount);
		textViewAction = (TextView)findViewById(R.id.textview_limitedit_action);
		textViewCounterIn = (TextView)findViewById(R.id.textview_limitedit_counter_in);
		textViewCounterOut = (TextView)findViewById(R.id.textview_limitedit_counter_out);

		retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("Data");
		// No fragment means a fresh start rather than a recreation, so state comes from the intent
		// extras.
		if(retainedFragment == null){

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				limit = extras.getParcelable("Data");
				fuelsData = extras.getParcelable("Fuels");
				userIndex = extras.getLong("UserIndex");
			}
			retainedFragment = new RetainedFragment();
			// The fragment is added without a view only to hold data; onDestroy fills it, so the
			// next onCreate takes the else branch.
			getSupportFragmentManager().beginTransaction().add(retainedFragment, "Data").commit();
		}
		else{
			limit = (Limit) retainedFragment.getData("Limit");
			fuelsData = (FuelsData) retainedFragment.getData("FuelsData");
			isModified = (Boolean) retainedFragment.getData("Modified");
		}

		// A missing limit means a new record: it starts on the first fuel in the list and counts
		// as modified, so leaving prompts to save.
		if(limit == null){
			limit = new Limit(userIndex, -1, fuelsData.getFuelByIndex(0).getId(), 0, 0, 0, 0);
			((TextView)findViewById(R.id.textview_limitedit_title)).setText("Новый инд.лимит");
			isModified = true;
		}

		ArrayList<Fuel> fuels = fuelsData.getFuels();
		fuelNames = new String[fuels.size()];
		for(int i = 0; i < fuels.size(); i++){
			fuelNames[i] = fuels.get(i).getName();
		}
		notifyDataChanged();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView) findViewById(R.id.titlebar)).setText(((CaliberApplication) getApplication()).getDeviceName());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.dismissConnectingDialog();
	}

	@Override
	protected void onDestroy() {
		// Stored before super.onDestroy so the state is in place when the recreated activity reads
		// the fragment.
		retainedFragment.setData("Limit", limit);
		retainedFragment.setData("FuelsData",fuelsData);
		retainedFragment.setData("Modified", isModified);
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		showSaveDialog();
	}

	public void onButtonClick(View view){
		switch(view.getId()){
			case	R.id.button_back:{
				showSaveDialog();
				break;
			}
			case	R.id.button_limitedit_ok:{
				saveData();
				break;
			}
		}
	}

	public void onClick(View view){
		switch(view.getId()){
			case	R.id.textview_limitedit_action:{
				DialogSpinner dialogAction = DialogSpinner.newInstance("Действие", Limit.actionTypes, limit.action, R.id.textview_limitedit_action);
				dialogAction.setOnResult(dialogResult);
				dialogAction.show(getSupportFragmentManager(), "dialog");
				break;
			}
			case	R.id.textview_limitedit_amount:{
				DialogInteger dialogAmount = DialogInteger.newInstance("Лимит, л", String.valueOf(limit.amount), R.id.textview_limitedit_amount);
				dialogAmount.setOnValidate(new OnValidate() {
					
					@Override
					public ValidationResult validate(Object data) {
						String s = (String) data;
						if(s.length() == 0)return new ValidationResult(false, "пустая строка ввода");
						int value;
						try {
							value = Integer.parseInt(s);
						} 
						catch (Exception e) {
							return new ValidationResult(false, "некорректные символы");
						}
						// Integer.parseInt accepts a leading minus, so "-5" parses but fails this
						// check, as does "70000"; "12a" throws and is caught above.
						if(value >= 0 && value <= 65535)return new ValidationResult(true);
						return new ValidationResult(false, "число должно быть в диапазоне от 0 до 65535");
					}
				});			
				dialogAmount.setOnResult(dialogResult);
				dialogAmount.show(getSupportFragmentManager(), "dialog");
				break;
			}
			case	R.id.textview_limitedit_fuel:{
				// Falls back to position 0 when the limit's fuel id is not in the list.
				int index = 0;
				ArrayList<Fuel> fuels = fuelsData.getFuels();
				for(int i = 0; i < fuels.size(); i++){
					if(limit.fuelId == fuels.get(i).getId()){
						index = i;
						break;
					}
				}
				DialogSpinner dialogFuel = DialogSpinner.newInstance("ГСМ", fuelNames, index, R.id.textview_limitedit_fuel);
				dialogFuel.setOnResult(dialogResult);
				dialogFuel.show(getSupportFragmentManager(), "dialog");
				break;
			}
		}
	}

	private void notifyDataChanged(){
		if(limit != null){
			textViewFuel.setText(fuelsData.getFuelName(limit.fuelId));
			textViewAmount.setText(String.valueOf(limit.amount));
			textViewAction.setText(Limit.actionTypes[limit.action]);
			// Counters are held in hundredths, so 12345 shows as 123.45, with the decimal
			// separator of the default locale.
			textViewCounterIn.setText(String.format("%.2f", ((float)limit.counterIn / 100)));
			textViewCounterOut.setText(String.format("%.2f", ((float)limit.counterOut / 100)));
		}
	}

	/**
	 * Without changes the activity closes straight away as cancelled; with changes the user
	 * chooses to save or discard.
	 */
	private void showSaveDialog(){
		if(isModified){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Данные изменены").setMessage("Сохранить?")
			.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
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
		}
		else dismissData();
	}

	private void saveData(){
		Intent i = new Intent();
		// The caller gets the edited limit back under the same "Data" key it used to pass it in.
		i.putExtra("Data", limit);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private void dismissData(){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
