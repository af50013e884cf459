package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog for one choice of a list. OK reports TYPE_SPINNER with the Integer position; with
 * nothing chosen OK just closes it.
 */
public class DialogSpinner extends DialogFragment {
	private OnDialogResult mDialogResult;

	static DialogSpinner newInstance(String title, String[] items, int selected, int callbackID) {
		DialogSpinner f = new DialogSpinner();
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putStringArray("Items", items);
		args.putInt("Selected", selected);
		args.putInt("Callback", callbackID);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		String[] items = args.getStringArray("Items");
		// The screens pass the value the device sent, which may be -1 or past the end of the list:
		// then nothing is preselected.
		int selected = args.getInt("Selected");
		if (selected >= items.length) selected = -1;
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("Title"))
				.setSingleChoiceItems(items, selected, null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						if (position >= 0)
							mDialogResult.finish(OnDialogResult.TYPE_SPINNER, position, args.getInt("Callback"));
					}
				})
				.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogSpinner.this.getDialog().cancel();
					}
				})
				.create();
	}

	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}
}
