/*
 * Robolectric tests of the tank list opened from menu item 3, of the tank state and tank settings
 * screens opened from it, and of the calibration table screen started directly. list() opens the
 * list and waits until the device's three tanks are filled in. count and cell read the list's
 * adapter. Tests change the device through device.getCore().handle to watch the list's polling
 * pick the change up. Edits go through dialogs, are carried over rotation, and are saved with
 * back. They are then checked in the list and in the command sent.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Menu "Резервуары": the tank list, a tank's state, its settings, and the calibration table screen. */
public class TanksTest extends DeviceTestBase {
    private static final int LIST = R.id.listview_tanklistactivity_list;

    private TankListActivity list() {
        MenuActivity menu = openMenu();
        clickItem(menu, R.id.listview_menuactivity_menu, 3);
        TankListActivity list = opened(menu, TankListActivity.class);
        // Waits for the third row's number as well as the count, so the rows are filled, not just
        // counted.
        waitFor("three tanks", () -> count(list) == 3 && cell(list, 2, R.id.textview_tankitem_number).equals("№3"));
        return list;
    }

    private static int count(TankListActivity list) {
        return ((ListView) list.findViewById(LIST)).getAdapter().getCount();
    }

    private String cell(TankListActivity list, int position, int viewId) {
        return row(list, LIST, position, viewId);
    }

    private void pick(AlertDialog spinner, int position) {
        // Passes the position as the id too, then confirms with OK.
        spinner.getListView().performItemClick(null, position, position);
        press(spinner, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void tankListRefreshesAndTankStateIsEdited() {
        TankListActivity list = list();
        assertEquals("АИ92", cell(list, 0, R.id.textview_tankitem_fuel));
        assertEquals("25000 л", cell(list, 0, R.id.textview_tankitem_capacity_current));
        assertEquals("50000 л", cell(list, 0, R.id.textview_tankitem_capacity));
        device.getCore().handle("TANKSTAT 2,3039,0,0,0,0");   // the device's volume changes: 12345 l
        // Tank index 2 is row "№3", and its volume 0x3039 is shown as 12345 л.
        waitFor("refresh", () -> cell(list, 2, R.id.textview_tankitem_capacity_current).equals("12345 л"));

        clickItem(list, LIST, 0);
        TankStateActivity state = opened(list, TankStateActivity.class);
        assertEquals("Состояние резервуара №1", text(state, R.id.textview_tank_state_title));
        assertEquals("-12.5", text(state, R.id.textview_tank_state_temperature));
        click(state, R.id.textview_tank_state_volume_current);
        enter(fragmentDialog(state), "20000");
        click(state, R.id.textview_tank_state_density);
        enter(fragmentDialog(state), "0.7290");
        click(state, R.id.textview_tank_state_temperature);
        enter(fragmentDialog(state), "-3.5");
        assertEquals("-3.5", text(state, R.id.textview_tank_state_temperature));
        state = rotate(state);   // the edits, and their mark, outlive re-creation and the polling
        // Lets the polling run; the edited temperature must not be replaced by the device's value.
        settle(2500);
        assertEquals("-3.5", text(state, R.id.textview_tank_state_temperature));
        saveOnBack(state);
        back(state, list);
        waitFor("saved volume in the list", () -> cell(list, 0, R.id.textview_tankitem_capacity_current).equals("20000 л"));
        // 0x4e20 is the volume 20000 and 0x1c7a is 7290, the density 0.7290 in ten-thousandths;
        // the temperature -3.5 goes as -35.
        assertTrue(sent("TANKSTAT 0,4e20,4e2,1c7a,-35,a"));
    }

    @Test
    public void tankStateSaveThatTimesOutIsNotTakenAsSaved() {
        TankListActivity list = list();
        device.getCore().handle("TANKSTAT 2,3039,0,0,0,0");   // a tap while a page is read is dropped
        waitFor("refresh", () -> cell(list, 2, R.id.textview_tankitem_capacity_current).equals("12345 л"));
        clickItem(list, LIST, 0);
        TankStateActivity state = opened(list, TankStateActivity.class);
        click(state, R.id.textview_tank_state_level);
        enter(fragmentDialog(state), "1500");
        // Holding the device core's monitor keeps the reply back until the save has timed out.
        // After the block ends, the late reply arrives.
        synchronized (device.getCore()) {   // the device is busy past the save's timeout
            click(state, R.id.button_save);
            waitFor("timeout", () -> "Таймаут запроса".equals(ShadowToast.getTextOfLatestToast()));
        }
        settle(4500);   // the late reply and the polls that follow
        // The timed-out save must leave the screen open with the edited level intact.
        assertFalse(state.isFinishing());
        assertEquals("1500", text(state, R.id.textview_tank_state_level));
    }

    @Test
    public void tankSettingsAreEditedAddedAndDeleted() {
        TankListActivity list = list();
        contextItem(list, LIST, 0, "Изменить");
        TankActivity tank = opened(list, TankActivity.class);
        assertEquals("Резервуар №1", text(tank, R.id.textview_title));
        assertEquals("АИ92", text(tank, R.id.textview_tank_fuel));
        click(tank, R.id.textview_tank_fuel);
        // Position 2 of the fuel dialog gives "ДТ", and position 2 of the SIU dialog gives "СИО".
        pick(fragmentDialog(tank), 2);
        click(tank, R.id.textview_tank_volume_max);
        enter(fragmentDialog(tank), "60000");
        click(tank, R.id.textview_tank_siu_type);
        pick(fragmentDialog(tank), 2);
        tank = rotate(tank);   // the edits, and their mark, outlive re-creation
        leaveAndReturn(tank);   // and replies still reach the screen
        saveOnBack(tank);
        back(tank, list);
        waitFor("saved tank in the list", () -> cell(list, 0, R.id.textview_tankitem_fuel).equals("ДТ")
                && cell(list, 0, R.id.textview_tankitem_capacity).equals("60000 л"));

        contextItem(list, LIST, 0, "Изменить");
        tank = opened(list, TankActivity.class);
        assertEquals("ДТ", text(tank, R.id.textview_tank_fuel));
        assertEquals("60000", text(tank, R.id.textview_tank_volume_max));
        assertEquals("СИО", text(tank, R.id.textview_tank_siu_type));
        // Leaving through the back button without edits returns straight to the list.
        click(tank, R.id.button_back);
        back(tank, list);

        optionsItem(list, "Добавить");
        tank = opened(list, TankActivity.class);
        assertEquals("Новый резервуар", text(tank, R.id.textview_title));
        // A new tank starts with fuel "АИ92".
        assertEquals("АИ92", text(tank, R.id.textview_tank_fuel));
        click(tank, R.id.textview_tank_number);
        enter(fragmentDialog(tank), "4");
        click(tank, R.id.button_save);
        back(tank, list);
        waitFor("added tank", () -> count(list) == 4 && cell(list, 3, R.id.textview_tankitem_number).equals("№4"));

        // Deleting row 1, tank "№2", sends deltank 1; the tank "№3" then moves up into row 1.
        contextItem(list, LIST, 1, "Удалить");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted tank", () -> count(list) == 3 && cell(list, 1, R.id.textview_tankitem_number).equals("№3"));
        assertTrue(sent("deltank 1"));
    }

    @Test
    public void calibrationTableOpensWithItsVolumes() {
        CalibrationTableActivity screen = start(CalibrationTableActivity.class,
                new Intent(app, CalibrationTableActivity.class).putExtra("Data", new int[]{0, 100, 250}));
        TableLayout table = screen.findViewById(R.id.calibration_table);
        assertEquals(4, table.getChildCount());
        TableRow last = (TableRow) table.getChildAt(3);
        assertEquals("20", ((TextView) last.findViewById(R.id.calibration_table_item1)).getText().toString());
        assertEquals("250", ((TextView) last.findViewById(R.id.calibration_table_item2)).getText().toString());
    }
}
