package ru.fensalin.caliber;

/**
 * Dialog for a decimal number that may be negative. It works as DialogInteger and reports result
 * TYPE_DECIMAL with a Float.
 */
public class DialogDecimal extends DialogInteger {
	static DialogDecimal newInstance(String title, String value, int callbackID) {
		return init(new DialogDecimal(), title, value, callbackID, OnDialogResult.TYPE_DECIMAL);
	}
}
