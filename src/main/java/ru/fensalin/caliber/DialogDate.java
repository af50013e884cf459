package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for choosing a date. OK reports result code 3 with a Date built from the passed value:
 * only the day, month and year are replaced, the time of day is kept (as DialogTime keeps the date).
 */
public class DialogDate extends DialogFragment {
	private OnDialogResult mDialogResult;

	static DialogDate newInstance(String title, Date value, int callbackID) {
		DialogDate f = new DialogDate();
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putSerializable("Value", value);
		args.putInt("Callback", callbackID);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime((Date) args.getSerializable("Value"));
		final DatePicker datePicker = new DatePicker(getActivity());
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return new AlertDialog.Builder(getActivity())
				.setView(datePicker)
				.setTitle(args.getString("Title"))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						mDialogResult.finish(OnDialogResult.TYPE_DATE, calendar.getTime(), args.getInt("Callback"));
					}
				})
				.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogDate.this.getDialog().cancel();
					}
				})
				.create();
	}

	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}
}
