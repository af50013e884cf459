package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Menu "ТРК": the dispenser list, one dispenser, its counters and the RFID tags. */
public class DispensersTest extends DeviceTestBase {
    private static final int LIST = R.id.listview_dispenserlistactivity_list;

    /**
     * Menu row 2 opens the dispenser list. opened() stops the menu first.
     */
    private DispenserListActivity list() {
        MenuActivity menu = openMenu();
        clickItem(menu, R.id.listview_menuactivity_menu, 2);
        DispenserListActivity list = opened(menu, DispenserListActivity.class);
        // Waiting for the third row to read "ТРК №3" ensures the device's rows have arrived, not
        // just the adapter.
        waitFor("three dispensers", () -> count(list) == 3 && number(list, 2).equals("ТРК №3"));
        return list;
    }

    /**
     * Counts adapter items, not laid-out child views.
     */
    private static int count(DispenserListActivity list) {
        return ((ListView) list.findViewById(LIST)).getAdapter().getCount();
    }

    private String number(DispenserListActivity list, int position) {
        return row(list, LIST, position, R.id.textview_dispenseritem_number);
    }

    /** The plain dialog showing with this title, once it is up. */
    private AlertDialog dialog(String title) {
        // Matches on title, because other dialogs may have been the latest before this one.
        // String.valueOf keeps a null title from throwing.
        waitFor(title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text the view shows, one a line. */
    private static String texts(View v) {
        // Recurses depth-first, appending each TextView's text and a newline. A TextView is
        // treated as a leaf. An empty text still adds a line, which is why an empty RFID tag shows
        // as a blank line.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void dispensersAreListedEditedAddedAndDeleted() {
        DispenserListActivity list = list();
        assertEquals("Нара 5000", row(list, LIST, 1, R.id.textview_dispenseritem_type));
        assertEquals("Рез. №2", row(list, LIST, 1, R.id.textview_dispenseritem_tank));

        // Row 1 is "ТРК №2". Its number is changed to 5 below.
        clickItem(list, LIST, 1);
        DispenserActivity screen = opened(list, DispenserActivity.class);
        assertEquals("ТРК №2", text(screen, R.id.textview_title));
        click(screen, R.id.textview_dispenser_number);
        enter(fragmentDialog(screen), "5");
        click(screen, R.id.textview_dispenser_dozemin);
        enter(fragmentDialog(screen), "2.10");
        click(screen, R.id.textview_dispenser_overflow);
        enter(fragmentDialog(screen), "0.251");
        click(screen, R.id.textview_dispenser_pistoltype);
        AlertDialog spinner = fragmentDialog(screen);
        // Picks pistol type index 3, which reads back later as "Пистолет на размыкание".
        spinner.getListView().performItemClick(null, 3, 3);
        press(spinner, AlertDialog.BUTTON_POSITIVE);
        screen = rotate(screen);   // the edits, and their mark, outlive re-creation
        leaveAndReturn(screen);   // and replies still reach the screen
        saveOnBack(screen);
        back(screen, list);
        waitFor("saved number in the list", () -> number(list, 1).equals("ТРК №5"));
        // The received list is copied before streaming. "TRK 1," is the save of the dispenser at
        // list position 1. Splitting on commas gives the fields checked by index.
        String[] saved = new ArrayList<>(device.getCore().received).stream().filter(c -> c.startsWith("TRK 1,")).findFirst().get().split(",");
        // 2.10 l is 210 hundredths, and 210 in hex is d2.
        assertEquals("d2", saved[10]);      // Доза min 2.10 l in hundredths
        // 0.251 l is 251 thousandths, and 251 in hex is fb.
        assertEquals("fb", saved[25]);      // Перелив 0.251 l in thousandths

        clickItem(list, LIST, 1);
        screen = opened(list, DispenserActivity.class);
        // The reopened screen shows the values the device now holds.
        assertEquals("5", text(screen, R.id.textview_dispenser_number));
        assertEquals("2.10", text(screen, R.id.textview_dispenser_dozemin));
        assertEquals("Пистолет на размыкание", text(screen, R.id.textview_dispenser_pistoltype));
        click(screen, R.id.button_back);
        back(screen, list);

        optionsItem(list, "Добавить");
        screen = opened(list, DispenserActivity.class);
        assertEquals("Новая ТРК", text(screen, R.id.textview_title));
        click(screen, R.id.textview_dispenser_number);
        enter(fragmentDialog(screen), "7");
        // The save button saves directly, so no "Данные изменены" question appears.
        click(screen, R.id.button_save);
        back(screen, list);
        waitFor("added dispenser", () -> count(list) == 4 && number(list, 3).equals("ТРК №7"));

        // Deleting position 0 moves the former row 1, "ТРК №5", to the top.
        contextItem(list, LIST, 0, "Удалить");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted dispenser", () -> count(list) == 3 && number(list, 0).equals("ТРК №5"));
        // The delete command names the dispenser by its list index.
        assertTrue(sent("deltrk 0"));
    }

    @Test
    public void countersShowForTheLongPressedDispenser() {
        DispenserListActivity list = list();
        contextItem(list, LIST, 1, "Счетчики");
        assertEquals("ТРК:\n19753086.42\nКМАЗС:\n11.00\n", texts(dialog("Cчетчики ТРК №2").findViewById(android.R.id.custom)));
    }

    @Test
    public void rfidTagsShowFromTheOptionsMenu() {
        DispenserListActivity list = list();
        optionsItem(list, "Метки RFID");
        // The header row comes first, then one line per cell. The second tag's empty cell ends the
        // string with a blank line.
        assertEquals("ТРК\nСостояние\nМетка\n1\nOK\n04A1B2C3D4E5\n2\n--\n\n",
                texts(dialog("Метки RFID").findViewById(R.id.rfid_table)));
    }
}
