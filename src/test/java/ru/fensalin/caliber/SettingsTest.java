/*
 * Robolectric tests of the settings screens opened from menu item 8, against the base class's
 * device. Scalar settings are changed in dialogs from the settings list. Each save is checked by
 * its "Сохранено" toast, by the SETT command sent, and by the value shown when the dialog is
 * reopened. The three sub-screens are edited and then passed to savedOverRotation, which rotates
 * them and saves by back. They are then reopened from the same settings list to read the values
 * back.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings from the menu item "Настройки" (JOBS 26-29): read, change, save, read back. */
public class SettingsTest extends DeviceTestBase {

    private SettingsActivity openSettings() {
        clickItem(openMenu(), R.id.listview_menuactivity_menu, 8);
        return opened(SettingsActivity.class);
    }

    private AlertDialog settingDialog(SettingsActivity settings, int item) {
        clickItem(settings, R.id.listview_settingsactivity_list, item);
        return fragmentDialog(settings);
    }

    /** The value a settings dialog shows: the number typed, or the index of the checked item. */
    private static String value(AlertDialog d) {
        EditText edit = d.findViewById(R.id.dialog_text_edittext);
        // Returns the text of an input dialog, or the checked position for a list dialog. The
        // position is -1 when no item is checked.
        return edit != null ? edit.getText().toString() : String.valueOf(d.getListView().getCheckedItemPosition());
    }

    private void time(AlertDialog d, int hour, int minute) {
        TimePicker picker = d.findViewById(R.id.dialog_time_timepicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The screen opened from a settings item is made anew (as on rotation), back still asks to save
     * the edits, and "Да" saves and closes it; a new start reads afresh.
     */
    private void savedOverRotation(Activity screen) {
        Activity again = rotate(screen);
        saveOnBack(again);
        waitFor("saved", again::isFinishing);
        while (shadowOf(app).getNextStartedActivity() != null) { } // the system would have stopped the settings list meanwhile
    }

    @Test
    public void scalarSettingsAreReadChangedSavedAndReadBack() {
        SettingsActivity settings = openSettings();
        // item, value shown, value chosen, command the save sends
        String[][] cases = {{"0", "30", "45", "SETT 45,,,,,,,"}, {"1", "60", "90", "SETT ,90,,,,,,"},
                {"2", "1", "2", "SETT ,,4,,,,,"}, {"4", "0", "1", "SETT ,,,2,,,,"}, {"5", "1", "0", "SETT ,,,,1,,,"},
                {"8", "0", "1", "SETT ,,,,,1,,"}, {"9", "0", "1", "SETT ,,,,,,2,"}};
        // The SETT command has eight comma-separated fields, and only the one for the changed
        // setting is filled. Item 0 shows 30; typing 45 sends "SETT 45,,,,,,,". For list items the
        // sent value can differ from the chosen index: item 2 chooses 2 and sends 4.
        for (String[] c : cases) {
            int item = Integer.parseInt(c[0]);
            AlertDialog d = settingDialog(settings, item);
            assertEquals(c[0], c[1], value(d));
            // The toast-count snapshot keeps the previous case's "Сохранено" from passing this
            // wait.
            int toasts = ShadowToast.shownToastCount();
            // Input dialogs confirm by entering text, while list dialogs need an item click and
            // then OK.
            if (d.findViewById(R.id.dialog_text_edittext) != null) enter(d, c[2]);
            else {
                d.getListView().performItemClick(null, Integer.parseInt(c[2]), 0);
                press(d, AlertDialog.BUTTON_POSITIVE);
            }
            waitFor("Сохранено", () -> ShadowToast.shownToastCount() > toasts && "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(c[3], sent(c[3]));
            d = settingDialog(settings, item);
            assertEquals(c[0], c[2], value(d));
            press(d, AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void onceOnlyTransaction() {
        SettingsActivity settings = openSettings();
        clickItem(settings, R.id.listview_settingsactivity_list, 3);
        OnceOnlyTransactionActivity once = opened(OnceOnlyTransactionActivity.class);
        // The screen opens showing reset "Да" and the time 02:30 read from the device.
        assertEquals("Да 02:30", text(once, R.id.textview_once_only_transaction_reset) + " " + text(once, R.id.textview_once_only_transaction_time));
        click(once, R.id.textview_once_only_transaction_time);
        time(fragmentDialog(once), 4, 10);
        savedOverRotation(once);
        // The save fills only the ninth field of the SETT command.
        assertTrue(sent("SETT ,,,,,,,,25"));
        clickItem(settings, R.id.listview_settingsactivity_list, 3);
        assertEquals("04:10", text(opened(OnceOnlyTransactionActivity.class), R.id.textview_once_only_transaction_time));
    }

    @Test
    public void dateAndTime() {
        SettingsActivity settings = openSettings();
        clickItem(settings, R.id.listview_settingsactivity_list, 7);
        DateTimeActivity screen = opened(DateTimeActivity.class);
        click(screen, R.id.textview_datetime_date);
        AlertDialog d = fragmentDialog(screen);
        ((DatePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).updateDate(2024, 3, 1);
        press(d, AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.textview_datetime_time);
        time(fragmentDialog(screen), 8, 5);
        assertEquals("01.04.2024 08:05", text(screen, R.id.textview_datetime_date) + " " + text(screen, R.id.textview_datetime_time));
        savedOverRotation(screen);
        // Nine empty fields, then day, month, year, hour, minute and seconds 00.
        assertTrue(sent("SETT ,,,,,,,,,01,04,2024,08,05,00"));
        clickItem(settings, R.id.listview_settingsactivity_list, 7);
        screen = opened(DateTimeActivity.class);
        assertEquals("01.04.2024 08:05", text(screen, R.id.textview_datetime_date) + " " + text(screen, R.id.textview_datetime_time));
    }

    @Test
    public void serviceProhibitionPeriods() {
        SettingsActivity settings = openSettings();
        clickItem(settings, R.id.listview_settingsactivity_list, 6);
        ServiceProhibitionActivity screen = opened(ServiceProhibitionActivity.class);
        assertEquals("Да 08:00 - 09:00 12:00 - 13:00", text(screen, R.id.textview_service_prohibition_enable) + " "
                + text(screen, R.id.textview_service_prohibition_period1) + " " + text(screen, R.id.textview_service_prohibition_period2));
        click(screen, R.id.textview_service_prohibition_enable);
        AlertDialog d = fragmentDialog(screen);
        // Item 0 makes the flag "Нет" on reading back and the leading 0 of the SHIFT command.
        d.getListView().performItemClick(null, 0, 0);
        press(d, AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.textview_service_prohibition_period3);
        time(fragmentDialog(screen), 14, 30);
        time(fragmentDialog(screen), 15, 45); // the end of the period is asked next
        savedOverRotation(screen);
        // The flag, then four periods, each as start hour, start minute, end hour, end minute. The
        // unset fourth period is sent as zeros.
        assertTrue(sent("SHIFT 0,08,00,09,00,12,00,13,00,14,30,15,45,00,00,00,00"));
        clickItem(settings, R.id.listview_settingsactivity_list, 6);
        screen = opened(ServiceProhibitionActivity.class);
        assertEquals("Нет 14:30 - 15:45", text(screen, R.id.textview_service_prohibition_enable) + " "
                + text(screen, R.id.textview_service_prohibition_period3));
    }
}
