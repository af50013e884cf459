package ru.fensalin.caliber;

/**
 * Dialog for a password typed hidden, starting empty. It works as DialogInteger and reports result
 * TYPE_PASSWORD with the entered String.
 */
public class DialogPassword extends DialogInteger {
	static DialogPassword newInstance(String title, int callbackID) {
		return init(new DialogPassword(), title, "", callbackID, OnDialogResult.TYPE_PASSWORD);
	}
}
