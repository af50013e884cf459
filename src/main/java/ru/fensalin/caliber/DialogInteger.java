package ru.fensalin.caliber;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Dialog for a whole number: DialogText with a number field, reporting TYPE_INTEGER with an
 * Integer. DialogDecimal and DialogPassword are this dialog with another result type, kept in the
 * arguments as "Type".
 */
public class DialogInteger extends DialogText {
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
	protected void prepareField(EditText editText) {
		switch (getArguments().getInt("Type")) {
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
	}

	@Override
	protected Object result(String text) {
		// The validator has accepted the text, so it parses.
		switch (getArguments().getInt("Type")) {
			case OnDialogResult.TYPE_INTEGER:
				return Integer.valueOf(text);
			case OnDialogResult.TYPE_DECIMAL:
				return Float.valueOf(text);
			default:
				return text;
		}
	}
}
