package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog for several choices of a list. OK reports TYPE_MULTISPINNER with a boolean[] of the checked
 * items.
 */
public class DialogMultispinner extends DialogFragment {
	private OnDialogResult mDialogResult;

	static DialogMultispinner newInstance(String title, String[] items, boolean[] checked, int callbackID) {
		DialogMultispinner f = new DialogMultispinner();
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putStringArray("Items", items);
		args.putBooleanArray("Checked", checked);
		args.putInt("Callback", callbackID);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// A copy, so that "Отмена" leaves the caller's array as it was.
		final boolean[] checked = args.getBooleanArray("Checked").clone();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("Title"))
				.setMultiChoiceItems(args.getStringArray("Items"), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialogResult.finish(OnDialogResult.TYPE_MULTISPINNER, checked, args.getInt("Callback"));
					}
				})
				.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogMultispinner.this.getDialog().cancel();
					}
				})
				.create();
	}

	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}
}
