/*
 * Robolectric tests of the office screen, opened from menu item 0, and of the menu's exit dialog,
 * against the base class's device. The office test reads five fields, edits three of them, leaves
 * and returns, rotates, and saves by back. It then reopens the screen from the same menu to read
 * the saved values back. bluetoothReceivers counts registered BluetoothBroadcastReceiver
 * instances, so the round trip can be checked to leave no extra receiver.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The menu's office screen, and leaving the menu. */
public class OfficeTest extends DeviceTestBase {
    private OfficeActivity openOffice(MenuActivity menu) {
        clickItem(menu, R.id.listview_menuactivity_menu, 0);
        return opened(OfficeActivity.class);
    }

    private void edit(OfficeActivity office, int field, String value) {
        click(office, field);
        enter(fragmentDialog(office), value);
    }

    @Test
    public void officeDataIsEditedSavedAndReadBack() {
        MenuActivity menu = openMenu();
        OfficeActivity office = openOffice(menu);
        assertEquals("12", text(office, R.id.textview_officeactivity_kmazsnumber));
        assertEquals("3", text(office, R.id.textview_officeactivity_officenumber));
        assertEquals("GSM-модем", text(office, R.id.textview_officeactivity_channel));
        assertEquals("АЗС Северная", text(office, R.id.textview_officeactivity_kmazsname));
        assertEquals("ООО \"Ромашка\"", text(office, R.id.textview_officeactivity_companyname));

        edit(office, R.id.textview_officeactivity_officenumber, "44");
        edit(office, R.id.textview_officeactivity_kmazsname, "АЗС, Южная");
        click(office, R.id.textview_officeactivity_channel);
        AlertDialog channel = fragmentDialog(office);
        // Item 0 of the channel dialog changes the channel from "GSM-модем" to "RS-485", as read
        // back below.
        channel.getListView().performItemClick(null, 0, 0);
        press(channel, AlertDialog.BUTTON_POSITIVE);
        // Taken before leaving the screen; an equal count afterwards means no extra receiver is
        // registered.
        long receivers = bluetoothReceivers();
        leaveAndReturn(office);   // replies still reach the screen, and no receiver is left over
        assertEquals(receivers, bluetoothReceivers());
        OfficeActivity again = rotate(office);   // the edits, and their mark, outlive re-creation
        saveOnBack(again);
        // The wait dialog from the first save is captured so the second tap can be checked against
        // it.
        Dialog waiting = ShadowDialog.getLatestDialog();
        click(again, R.id.button_officeactivity_save);   // pressed once more: one wait dialog stays
        assertFalse(waiting.isShowing());
        waitFor("saved", again::isFinishing);

        // The same menu instance opens the screen again, so the values are read from the device
        // afresh.
        office = openOffice(menu);
        assertEquals("12", text(office, R.id.textview_officeactivity_kmazsnumber));
        assertEquals("44", text(office, R.id.textview_officeactivity_officenumber));
        assertEquals("RS-485", text(office, R.id.textview_officeactivity_channel));
        assertEquals("АЗС, Южная", text(office, R.id.textview_officeactivity_kmazsname));
        assertEquals("ООО \"Ромашка\"", text(office, R.id.textview_officeactivity_companyname));
    }

    private long bluetoothReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof BluetoothBroadcastReceiver).count();
    }

    @Test
    public void leavingTheMenuAppliesTheChangesAndCloses() {
        MenuActivity menu = openMenu();
        menu.onBackPressed();
        AlertDialog exit = latestDialog();
        assertEquals("Вы уверены, что хотите выйти из меню?", shadowOf(exit).getMessage().toString());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        waitFor("menu closed", menu::isFinishing);
        // Confirming the exit sends rebootconfig before the menu finishes.
        assertTrue(sent("rebootconfig 8412"));
    }
}
