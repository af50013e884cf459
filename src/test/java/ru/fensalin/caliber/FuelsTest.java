package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

/** Menu "ГСМ": the fuel list and one fuel. */
public class FuelsTest extends DeviceTestBase {
    private static final int LIST = R.id.listview_fuellistactivity_list;

    /**
     * Counts adapter items, not laid-out rows.
     */
    private static int count(FuelListActivity list) {
        return ((ListView) list.findViewById(LIST)).getAdapter().getCount();
    }

    /**
     * Joins the code and name cells, for example "Код: 1 АИ92".
     */
    private String fuel(FuelListActivity list, int position) {
        return row(list, LIST, position, R.id.textview_fuelitem_id) + " " + row(list, LIST, position, R.id.textview_fuelitem_name);
    }

    @Test
    public void fuelsAreListedEditedAddedAndDeleted() {
        MenuActivity menu = openMenu();
        clickItem(menu, R.id.listview_menuactivity_menu, 4);
        FuelListActivity list = opened(menu, FuelListActivity.class);
        // Waits until the device's three fuels are in, checking the last one by content.
        waitFor("three fuels", () -> count(list) == 3 && fuel(list, 2).equals("Код: 3 ДТ"));
        assertEquals("Код: 1 АИ92", fuel(list, 0));

        clickItem(list, LIST, 1);
        FuelActivity screen = opened(list, FuelActivity.class);
        assertEquals("ГСМ 2", text(screen, R.id.textview_title));
        assertEquals("АИ95", text(screen, R.id.textview_fuel_name));
        click(screen, R.id.textview_fuel_id);
        enter(fragmentDialog(screen), "5");
        click(screen, R.id.textview_fuel_name);
        enter(fragmentDialog(screen), "АИ98");
        // The new instance must still hold the typed code 5 and the name АИ98.
        screen = rotate(screen);   // the edits, and their mark, outlive re-creation
        saveOnBack(screen);
        back(screen, list);
        // Row 1 keeps its place after the save, now with code 5 and name АИ98.
        waitFor("saved fuel in the list", () -> fuel(list, 1).equals("Код: 5 АИ98"));

        clickItem(list, LIST, 1);
        screen = opened(list, FuelActivity.class);
        assertEquals("5", text(screen, R.id.textview_fuel_id));
        assertEquals("АИ98", text(screen, R.id.textview_fuel_name));
        click(screen, R.id.button_back);
        back(screen, list);

        optionsItem(list, "Добавить");
        screen = opened(list, FuelActivity.class);
        click(screen, R.id.textview_fuel_id);
        enter(fragmentDialog(screen), "7");
        click(screen, R.id.textview_fuel_name);
        enter(fragmentDialog(screen), "Газ");
        click(screen, R.id.button_save);
        back(screen, list);
        waitFor("added fuel", () -> count(list) == 4 && fuel(list, 3).equals("Код: 7 Газ"));

        contextItem(list, LIST, 0, "Удалить");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Removing row 0 leaves the edited fuel first.
        waitFor("deleted fuel", () -> count(list) == 3 && fuel(list, 0).equals("Код: 5 АИ98"));
        // The fuel is deleted by its list index 0.
        assertTrue(sent("delfuel 0"));
    }
}
