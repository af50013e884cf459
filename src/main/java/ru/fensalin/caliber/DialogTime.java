/*
 * Shows a dialog with a 24-hour time picker that edits the hour and minute of a date passed in
 * through the fragment arguments. newInstance packs the title, date and callback ID into a Bundle,
 * onCreateDialog builds the picker from them, and OK hands the changed date to the listener set by
 * setOnResult, together with that callback ID. A listener on the picker's inner minute spinner
 * also moves the hour when the minutes wrap over. setOnResult must be called before OK is pressed,
 * since the OK handler calls the listener with no null check.
 */
package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DialogTime extends DialogFragment {

	private OnDialogResult mDialogResult;

	static DialogTime newInstance(String title, Date value, int callbackID) {
		DialogTime f = new DialogTime();

        // Supply title, value and callback ID as arguments.
        Bundle args = new Bundle();
        args.putString("Title", title);
        // The date is stored as a Serializable, so onCreateDialog gets a Date back from the
        // arguments even when the fragment is recreated.
        args.putSerializable("Value", value);
        args.putInt("Callback", callbackID);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Pass null as the parent view because its going in the dialog layout
	    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_time, null);
	    
	    final TimePicker timePicker = (TimePicker) view.findViewById(R.id.dialog_time_timepicker);
	    timePicker.setIs24HourView(true);
	    	    
	    final Bundle args = getArguments();
	    // The stored date must not be null, because Calendar.setTime reads it; the calendar keeps
	    // its day, seconds and milliseconds, and OK replaces only the hour and minute.
	    Date value = (Date) args.getSerializable("Value");
	    final Calendar calendar = Calendar.getInstance();
	    calendar.setTime(value);
	    
	    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
	    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	    
	    // Called after the current hour and minute are set, so filling in the start values does
	    // not trigger the wrap-over handling.
	    installSafeSpinnerListeners(timePicker);
	    // Set the layout for the dialog
	    builder.setView(view)
	    	   .setTitle(args.getString("Title"))
		       // Add action buttons
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // Only hour and minute change, so a date on one day with picked 07:45 comes
		               // back as 07:45 on that same day, in the calendar's default time zone.
		               calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
		               calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());
		               // TYPE_DATE tells the receiver the result is a Date, and the callback ID
		               // tells it which value was edited.
		               mDialogResult.finish(OnDialogResult.TYPE_DATE, calendar.getTime(), args.getInt("Callback"));
		           }
		       })
		       .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               DialogTime.this.getDialog().cancel();
		           }
		       });
	    AlertDialog d = builder.create();
	    return d;
	}
	
    // Installs value change listeners on the number pickers inside the
    // TimePicker: the hour picker gets an empty listener, and a wrap-over
    // of the minute picker moves the hour picker forward or back.
    private void installSafeSpinnerListeners(TimePicker timePicker) {
        // The inner number pickers are found by walking the TimePicker's view tree, because
        // TimePicker gives no direct access to them.
        List<NumberPicker> pickers = new ArrayList<>(4);
        collectNumberPickers(timePicker, pickers);
        NumberPicker hour = null, minute = null;

        for (int ii = 0; ii < pickers.size(); ii++) {
            NumberPicker p = pickers.get(ii);
            // Spinners are told apart by range: a maximum of 59 marks the minutes, any other
            // maximum above 1 marks the hour, and a spinner with a maximum of 1 or less is passed
            // over.
            if (p.getMaxValue() == 59) {
                minute = p;
            }
            else if(p.getMaxValue() > 1) {
                hour = p;
            }
        }

        if(hour != null) {
            hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                public void onValueChange(NumberPicker picker, int oldVal,
                        int newVal) {
                    // The hour needs no handling of its own.
                }
            });
        }
        if (minute != null) {
        	final NumberPicker hour_final = hour;
            minute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                public void onValueChange(NumberPicker picker, int oldVal,
                        int newVal) {
                    // No hour picker was found.
                    if (hour_final == null) {
                        return;
                    }
                    int minVal = picker.getMinValue();
                    int maxVal = picker.getMaxValue();

                    // Only a jump from the last value straight to the first counts as a forward
                    // wrap, so a normal step such as 58 to 59 leaves the hour alone.
                    if (oldVal == maxVal && newVal == minVal) {
                        // Minutes wrapped over forward; advance the hour.
                        int hour = hour_final.getValue() + 1;
                        // The hour wraps too: with a 0 to 23 hour spinner, minutes going from 59
                        // to 0 at hour 23 give 24, which is over the maximum, so the hour becomes
                        // 0; the date itself is not changed.
                        if (hour > hour_final.getMaxValue()) {
                            hour = hour_final.getMinValue();
                        }
                        hour_final.setValue(hour);
                    }
                    else if (oldVal == minVal && newVal == maxVal) {
                        // Minutes wrapped over backward; step the hour back.
                        int hour = hour_final.getValue() - 1;
                        // Going back from minute 0 to 59 at hour 0 gives -1, which is under the
                        // minimum, so the hour becomes 23.
                        if (hour < hour_final.getMinValue()) {
                            hour = hour_final.getMaxValue();
                        }
                        hour_final.setValue(hour);
                    }
                }
            });
        }
    }
    
    // Collects all {@link NumberPicker} descendants of the
    // passed
    // {@link View} into {@code pickers}.
    private void collectNumberPickers(View v, List<NumberPicker> pickers) {
        // Recursion stops at a NumberPicker, so pickers nested inside another picker are not
        // collected.
        if (v instanceof NumberPicker) {
            pickers.add((NumberPicker) v);
        }
        else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int ii = 0; ii < vg.getChildCount(); ii++) {
                collectNumberPickers(vg.getChildAt(ii), pickers);
            }
        }
    }
	
	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}
}
