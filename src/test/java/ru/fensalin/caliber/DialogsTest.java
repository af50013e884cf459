/*
 * Each test shows one dialog fragment on its own and checks what that dialog hands back through
 * OnDialogResult. No device link is involved. The test holds onResult, a listener that copies the
 * dialog type, the result value and the callback id into fields. The test then presses the
 * dialog's buttons and asserts on those fields. ACCEPT is a validator that passes every value, so
 * the text dialogs close on OK. A single test swaps in a validator that refuses the value.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * type starts at -1, which is not the value of any TYPE_ constant the tests expect, so -1
	 * means the listener was never called.
	 */
	private int type = -1, callback;
	private Object result;
	/**
	 * Keeps only the last call, so each assertion reads the result of the most recent OK.
	 */
	private final OnDialogResult onResult = new OnDialogResult() {
		public void finish(int t, Object r, int c) { type = t; result = r; callback = c; }
	};
	private static final OnValidate ACCEPT = new OnValidate() {
		public ValidationResult validate(Object data) { return new ValidationResult(true); }
	};

	/**
	 * Builds a fresh, fully set-up FragmentActivity for each dialog. Idling the main looper lets
	 * the show transaction commit, so getDialog() returns the created dialog rather than null.
	 */
	private AlertDialog show(DialogFragment f) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		f.show(a.getSupportFragmentManager(), "ID");
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) f.getDialog();
	}

	/**
	 * The idle runs work the click posted, such as the result callback and the dismiss, before the
	 * caller asserts.
	 */
	private void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void typeAndOk(AlertDialog d, String text) {
		((EditText) d.findViewById(R.id.dialog_text_edittext)).setText(text);
		ok(d);
	}

	@Test
	public void textDialogsHandOnTypedValues() {
		// The arguments are the title, the initial text "5" and the callback id 11, which comes
		// back unchanged as the third argument of finish.
		DialogInteger i = DialogInteger.newInstance("Номер", "5", 11);
		i.setOnResult(onResult);
		i.setOnValidate(ACCEPT);
		AlertDialog d = show(i);
		typeAndOk(d, "42");
		assertEquals(OnDialogResult.TYPE_INTEGER, type);
		assertEquals(Integer.valueOf(42), result);
		assertEquals(11, callback);
		// An accepted value also closes the dialog.
		assertFalse(d.isShowing());

		DialogDecimal dec = DialogDecimal.newInstance("Температура", "1.5", 12);
		dec.setOnResult(onResult);
		dec.setOnValidate(ACCEPT);
		typeAndOk(show(dec), "-12.5");
		assertEquals(OnDialogResult.TYPE_DECIMAL, type);
		// The decimal dialog hands on a Float, so "-12.5" arrives as -12.5f.
		assertEquals(Float.valueOf(-12.5f), result);

		DialogPassword p = DialogPassword.newInstance("Пароль", 13);
		p.setOnResult(onResult);
		p.setOnValidate(ACCEPT);
		typeAndOk(show(p), "0123");
		assertEquals(OnDialogResult.TYPE_PASSWORD, type);
		// The password arrives as the typed String, so its leading zero survives.
		assertEquals("0123", result);
		assertEquals(13, callback);

		DialogText t = DialogText.newInstance("Имя", "Иван", 14);
		t.setOnResult(onResult);
		t.setOnValidate(ACCEPT);
		// Nothing is typed here, so OK hands on the initial text "Иван".
		ok(show(t));
		assertEquals(OnDialogResult.TYPE_TEXT, type);
		assertEquals("Иван", result);
	}

	@Test
	public void refusedValueKeepsDialogOpen() {
		DialogInteger i = DialogInteger.newInstance("Номер", "5", 11);
		i.setOnResult(onResult);
		i.setOnValidate(new OnValidate() {
			public ValidationResult validate(Object data) {
				// The message given here reaches the toast after the "Ошибка: " prefix.
				return new OnValidate.ValidationResult(false, "число вне диапазона " + data);
			}
		});
		AlertDialog d = show(i);
		typeAndOk(d, "99");
		assertTrue(d.isShowing());
		assertEquals("Ошибка: число вне диапазона 99", ShadowToast.getTextOfLatestToast());
		// The listener was not called, because the refused value 99 was never handed on.
		assertEquals(-1, type);
	}

	@Test
	public void spinnerHandsOnPosition() {
		DialogSpinner s = DialogSpinner.newInstance("Тип", new String[] {"А", "Б", "В"}, 1, 21);
		s.setOnResult(onResult);
		ok(show(s));
		assertEquals(OnDialogResult.TYPE_SPINNER, type);
		// OK with no pick hands on the preselected position 1.
		assertEquals(Integer.valueOf(1), result);
		assertEquals(21, callback);

		// A position past the end preselects nothing; picking one hands it on.
		type = -1;
		s = DialogSpinner.newInstance("Тип", new String[] {"А", "Б"}, 5, 22);
		s.setOnResult(onResult);
		AlertDialog d = show(s);
		assertEquals(-1, d.getListView().getCheckedItemPosition());
		// Picks row 0 ("А"), which becomes the checked position that OK hands on.
		d.getListView().performItemClick(null, 0, 0);
		ok(d);
		assertEquals(Integer.valueOf(0), result);
	}

	@Test
	public void multispinnerHandsOnChecks() {
		boolean[] checked = {true, false, false};
		DialogMultispinner m = DialogMultispinner.newInstance("Права", new String[] {"А", "Б", "В"}, checked, 31);
		m.setOnResult(onResult);
		AlertDialog d = show(m);
		// Toggles row 2 from unchecked to checked; rows 0 and 1 keep their states, so the result
		// is {true, false, true}.
		d.getListView().performItemClick(null, 2, 2);
		ok(d);
		assertEquals(OnDialogResult.TYPE_MULTISPINNER, type);
		assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) result);
		assertEquals(31, callback);
	}

	@Test
	public void dateKeepsTimeOfDayAndTimeKeepsDate() {
		// The time-of-day part, 14:25:37, is what the date dialog must carry over.
		Date value = new GregorianCalendar(2020, Calendar.MARCH, 4, 14, 25, 37).getTime();
		DialogDate dd = DialogDate.newInstance("Дата", value, 41);
		dd.setOnResult(onResult);
		AlertDialog d = show(dd);
		// The DatePicker is the only child of the dialog's custom frame.
		DatePicker picker = (DatePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		picker.updateDate(2031, Calendar.DECEMBER, 25);
		ok(d);
		assertEquals(OnDialogResult.TYPE_DATE, type);
		// Only the day changes: 4 March 2020 becomes 25 December 2031, and the time stays
		// 14:25:37.
		assertEquals(new GregorianCalendar(2031, Calendar.DECEMBER, 25, 14, 25, 37).getTime(), result);
		assertEquals(41, callback);

		DialogTime dt = DialogTime.newInstance("Время", value, 42);
		dt.setOnResult(onResult);
		ok(show(dt));
		// The time dialog also reports TYPE_DATE. Left untouched, it returns exactly the Date it
		// was given.
		assertEquals(OnDialogResult.TYPE_DATE, type);
		assertEquals(value, result);
	}

	@Test
	public void errorShowsMessage() {
		// The error dialog takes no listener; its second argument becomes the dialog's message
		// text.
		AlertDialog d = show(DialogError.newInstance("Ошибка соединения", "Сокет закрыт"));
		assertEquals("Сокет закрыт", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		ok(d);
		assertFalse(d.isShowing());
	}
}
