package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a title and a possibly long message (a connection error or a crash report) with one OK
 * button that closes it.
 */
public class DialogError extends DialogFragment {
	static DialogError newInstance(String title, String message) {
		DialogError f = new DialogError();
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putString("Message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// AlertDialog puts the message in a scrolling view, so a long report can be read whole.
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("Title"))
				.setMessage(args.getString("Message"))
				.setPositiveButton("OK", null)
				.create();
	}
}
