/*
 * Callback through which edit dialogs return a value: the type constant says how to cast result,
 * and callerID identifies which field was edited.
 */
package ru.fensalin.caliber;

public interface OnDialogResult {
	static public final int TYPE_TEXT = 0;
	static public final int TYPE_INTEGER = 1;
	static public final int TYPE_FLOAT = 2;
	static public final int TYPE_DATE = 3;
	static public final int TYPE_SPINNER = 4;
	static public final int TYPE_MULTISPINNER = 5;
	static public final int TYPE_PASSWORD = 6;
	static public final int TYPE_DECIMAL = 7;
	static public final int TYPE_INTEGER_SIGNED = 8;

	public void finish(int type, Object result, int callerID);
}
