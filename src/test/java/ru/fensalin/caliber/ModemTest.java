/*
 * Robolectric tests of the GSM-modem screens, reached from menu item 8 and then settings item 10,
 * against the base class's device. openModem stores the modem activity in modem, which item and
 * the reboot test then use. Each test checks what the screens show and the command text that sent
 * reports. Edits go through fragment dialogs, are carried over rotation where tested, and are
 * saved by back or by a dialog's OK.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The GSM modem from Settings "GSM-модем" (JOBS 30). */
public class ModemTest extends DeviceTestBase {
    /**
     * Set only by openModem; item and modemRebootReturnsToTheLauncher need it set first.
     */
    private ModemActivity modem;

    private ModemActivity openModem() {
        clickItem(openMenu(), R.id.listview_menuactivity_menu, 8);
        clickItem(opened(SettingsActivity.class), R.id.listview_settingsactivity_list, 10);
        return modem = opened(ModemActivity.class);
    }

    private void item(int position) {
        clickItem(modem, R.id.listview_modemactivity_list, position);
    }

    /** A row of the transit-server list as shown: address and port. */
    private static String row(ListView list, int position) {
        // Builds the row anew from the adapter with no view to reuse, so it reads what the adapter
        // would show whether or not the row is laid out.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.textview_server_address)).getText() + ":"
                + ((TextView) v.findViewById(R.id.textview_server_port)).getText();
    }

    @Test
    public void stateIsShownAndRefreshed() {
        openModem();
        item(0);
        ModemStateActivity state = opened(ModemStateActivity.class);
        // Seven state fields, joined by spaces, must match the device's values.
        assertEquals("REGISTERED MegaFon SIM800 31% CONNECTED 500 1000", String.join(" ", text(state, R.id.textview_modemstate_1),
                text(state, R.id.textview_modemstate_2), text(state, R.id.textview_modemstate_3), text(state, R.id.textview_modemstate_10),
                text(state, R.id.textview_modemstate_19), text(state, R.id.textview_modemstate_20), text(state, R.id.textview_modemstate_21)));
        // The clock text is captured and must later change, which shows the screen polls again.
        String clock = text(state, R.id.textview_modemstate_12);
        waitFor("refreshed clock", () -> !text(state, R.id.textview_modemstate_12).equals(clock));
    }

    @Test
    public void apnAndUssdEditedAndSaved() {
        openModem();
        item(1);
        ApnUssdActivity apn = opened(ApnUssdActivity.class);
        assertEquals("internet *100#", text(apn, R.id.textview_apn_ussd_apn) + " " + text(apn, R.id.textview_apn_ussd_balance));
        click(apn, R.id.textview_apn_ussd_apn);
        enter(fragmentDialog(apn), "inet.ru");
        click(apn, R.id.textview_apn_ussd_balance);
        enter(fragmentDialog(apn), "*102#");
        apn = rotate(apn);   // the edits, and their mark, outlive re-creation
        saveOnBack(apn);
        waitFor("saved", apn::isFinishing);
        // One apn command carries both edits together with the three fields that were left as
        // read.
        assertTrue(sent("apn \"inet.ru\",\"gdata\",\"gdata\",\"*111*0887#\",\"*102#\""));
        while (shadowOf(app).getNextStartedActivity() != null) { } // the stopped modem menu would not react to the save
        item(1);
        apn = opened(ApnUssdActivity.class);
        assertEquals("inet.ru *102#", text(apn, R.id.textview_apn_ussd_apn) + " " + text(apn, R.id.textview_apn_ussd_balance));
    }

    @Test
    public void gprsAndTelecontrolAreSwitched() {
        openModem();
        // item, command the switch sends
        String[][] cases = {{"2", "gprs 0"}, {"5", "dump 2000a0,1,0"}};
        // Each switch dialog opens with item 1 checked. Picking item 0 and pressing OK sends the
        // command and shows "Сохранено", and reopening shows item 0 checked.
        for (String[] c : cases) {
            item(Integer.parseInt(c[0]));
            AlertDialog d = fragmentDialog(modem);
            assertEquals(1, d.getListView().getCheckedItemPosition());
            d.getListView().performItemClick(null, 0, 0);
            // The toast-count snapshot keeps an earlier "Сохранено" from passing the wait.
            int toasts = ShadowToast.shownToastCount();
            press(d, AlertDialog.BUTTON_POSITIVE);
            waitFor("Сохранено", () -> ShadowToast.shownToastCount() > toasts && "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(c[1], sent(c[1]));
            item(Integer.parseInt(c[0]));
            d = fragmentDialog(modem);
            assertEquals(c[1], 0, d.getListView().getCheckedItemPosition());
            press(d, AlertDialog.BUTTON_NEGATIVE);
        }
        // Besides the writes, these read commands must also appear among the commands sent.
        assertTrue(sent("tcinfo 2148") && sent("dump 2000a0,1"));
    }

    @Test
    public void transitServersListedAddedEditedDeleted() {
        openModem();
        item(3);
        TransitServersListActivity servers = opened(TransitServersListActivity.class);
        ListView list = servers.findViewById(R.id.listview_transitserverslist_list);
        // The list is filled asynchronously, so the test waits for both rows.
        waitFor("servers", () -> list.getAdapter().getCount() == 2);
        assertEquals("gprs.example:20335 10.0.0.5:8080", row(list, 0) + " " + row(list, 1));

        click(servers, R.id.button_add);
        TransitServerActivity server = opened(TransitServerActivity.class);
        assertEquals("Новый сервер", text(server, R.id.textview_title));
        click(server, R.id.textview_transit_address);
        enter(fragmentDialog(server), "new.host");
        click(server, R.id.textview_transit_port);
        enter(fragmentDialog(server), "8081");
        click(server, R.id.button_save);
        waitFor("added", server::isFinishing);
        // A new server is sent with index -1 and the port in hex: 8081 is 0x1f91.
        assertTrue(sent("TS -1,\"new.host\",1f91"));

        clickItem(servers, R.id.listview_transitserverslist_list, 1);
        server = opened(TransitServerActivity.class);
        assertEquals("Сервер №2 10.0.0.5 8080", text(server, R.id.textview_title) + " "
                + text(server, R.id.textview_transit_address) + " " + text(server, R.id.textview_transit_port));
        click(server, R.id.textview_transit_port);
        enter(fragmentDialog(server), "9090");
        server = rotate(server);
        saveOnBack(server);
        waitFor("edited", server::isFinishing);
        // The second row goes as index 1, and 9090 is 0x2382.
        assertTrue(sent("TS 1,\"10.0.0.5\",2382"));

        // Opens the first row's context menu, picks its first item, then confirms. delts 0 deletes
        // that row, and after the re-read the edited server is first and the new one second.
        list.showContextMenuForChild(list.getChildAt(0));
        latestDialog().getListView().performItemClick(null, 0, 0); // "Удалить"
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("list read after delete", () -> row(list, 0).equals("10.0.0.5:9090"));
        assertTrue(sent("delts 0"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("new.host:8081", row(list, 1));
    }

    @Test
    public void modemRebootReturnsToTheLauncher() {
        openModem();
        item(4);
        // Confirming the reboot sends gsmreboot and stops the service. The loop keeps the last
        // LauncherActivity intent, and that intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("reboot", modem::isFinishing);
        assertTrue(sent("gsmreboot 8412"));
        assertFalse(serviceRunning());
        Intent next, launcher = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent().getClassName().equals(LauncherActivity.class.getName())) launcher = next;
        assertTrue(launcher != null && (launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
