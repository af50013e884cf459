package ru.fensalin.caliber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Dialog for a whole number, built on the layout of DialogText. OK closes it only when the
 * validator accepts the text, and then reports result type 1 with an Integer. DialogDecimal and
 * DialogPassword are this dialog with another result type, kept in the arguments as "Type".
 * setOnValidate and setOnResult must both be called before OK is tapped.
 */
public class DialogInteger extends DialogFragment {
	private OnDialogResult mDialogResult;
	private OnValidate validator;

	static DialogInteger newInstance(String title, String value, int callbackID) {
		return init(new DialogInteger(), title, value, callbackID, OnDialogResult.TYPE_INTEGER);
	}

	static <T extends DialogInteger> T init(T f, String title, String value, int callbackID, int type) {
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putString("Value", value);
		args.putInt("Callback", callbackID);
		args.putInt("Type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text, null);
		EditText editText = (EditText) view.findViewById(R.id.dialog_text_edittext);
		Bundle args = getArguments();
		switch (args.getInt("Type")) {
			case OnDialogResult.TYPE_DECIMAL:
				// Signed, because a tank temperature may be below zero.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			case OnDialogResult.TYPE_PASSWORD:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				break;
			default:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		editText.setText(args.getString("Value"));
		editText.setSelection(editText.getText().length());
		AlertDialog d = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(args.getString("Title"))
				// The OK listener is replaced in onStart so that refused input keeps the dialog open.
				.setPositiveButton("OK", null)
				.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DialogInteger.this.getDialog().cancel();
					}
				})
				.create();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return d;
	}

	@Override
	public void onStart() {
		super.onStart(); // the buttons exist only after the dialog is shown here
		final AlertDialog d = (AlertDialog) getDialog();
		if (d == null) return;
		final EditText editText = (EditText) d.findViewById(R.id.dialog_text_edittext);
		d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = editText.getText().toString();
				OnValidate.ValidationResult validationResult = validator.validate(s);
				if (validationResult.isValid()) {
					Bundle args = getArguments();
					int type = args.getInt("Type");
					// The validator has accepted the text, so it parses.
					Object result = type == OnDialogResult.TYPE_INTEGER ? Integer.valueOf(s)
							: type == OnDialogResult.TYPE_DECIMAL ? (Object) Float.valueOf(s) : s;
					mDialogResult.finish(type, result, args.getInt("Callback"));
					d.dismiss();
				} else {
					Toast t = Toast.makeText(getActivity(), "Ошибка: " + validationResult.getMessage(), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});
	}

	public void setOnResult(OnDialogResult onDialogResult) {
		mDialogResult = onDialogResult;
	}

	public void setOnValidate(OnValidate validator) {
		this.validator = validator;
	}
}
