package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import java.util.Map;

/** Journals from the menu (JOBS 23-25): both pages of a list, then one record opened from page 2; and TestActivity (JOBS 31). */
public class JournalsTest extends DeviceTestBase {

    /** Menu item -> list of `count` rows, pages 1 and 2 loaded; taps `row` and returns the record screen. */
    private <T extends Activity> T openRecord(int menuItem, Class<? extends Activity> listType, int listId,
                                              String table, int count, int row, Class<T> recordType) {
        // opened() is called without a parent here, so the menu screen is never stopped.
        clickItem(openMenu(), R.id.listview_menuactivity_menu, menuItem);
        Activity list = opened(listType);
        ListView view = list.findViewById(listId);
        // Rows hold "Загрузка..." until their page arrives. Checking both row 0 and the chosen row
        // ensures both pages have filled, not just the row count.
        waitFor(table + " pages", () -> view.getAdapter().getCount() == count
                && !((Map<?, ?>) view.getAdapter().getItem(0)).containsValue("Загрузка...")
                && !((Map<?, ?>) view.getAdapter().getItem(row)).containsValue("Загрузка..."));
        // Each page is requested as "DBVIEW <table>,<page>".
        assertTrue(sent("DBVIEW " + table + ",1") && sent("DBVIEW " + table + ",2"));
        clickItem(list, listId, row);
        return opened(recordType);
    }

    @Test
    public void transactionsBrowseAndOpen() {
        // Menu row 5 opens transactions. There are 14 rows, and row 13 is the last, so its record
        // is titled №14.
        TransactionActivity t = openRecord(5, TransactionListActivity.class, R.id.listview_transactionlist_list,
                "otl0", 14, 13, TransactionActivity.class);
        assertEquals("Отлив №14", text(t, R.id.textview_title));
        assertEquals("15.03.2024 16:01:00", text(t, R.id.textview_transaction_date) + " " + text(t, R.id.textview_transaction_time));
        assertEquals("Смирнов А113ВС АИ95 2", text(t, R.id.textview_transaction_name) + " " + text(t, R.id.textview_transaction_car)
                + " " + text(t, R.id.textview_transaction_fuel) + " " + text(t, R.id.textview_transaction_dispenser));
        assertEquals("85.00 84.90 121950", text(t, R.id.textview_transaction_doze_want) + " "
                + text(t, R.id.textview_transaction_doze_fact) + " " + text(t, R.id.textview_transaction_odometer));
    }

    @Test
    public void eventsBrowseAndOpen() {
        // Menu row 6 opens events. Index 12 of 13 rows is record №13.
        EventActivity e = openRecord(6, EventListActivity.class, R.id.listview_eventlist_list,
                "evt0", 13, 12, EventActivity.class);
        assertEquals("Событие №13", text(e, R.id.textview_title));
        assertEquals("15.03.2024 15:24:00", text(e, R.id.textview_event_date) + " " + text(e, R.id.textview_event_time));
        assertEquals("Иванов А112ВС Отпуск топлива 1 12", text(e, R.id.textview_event_username) + " "
                + text(e, R.id.textview_event_car) + " " + text(e, R.id.textview_event_code) + " "
                + text(e, R.id.textview_event_param1) + " " + text(e, R.id.textview_event_param2));
    }

    @Test
    public void incomesBrowseAndOpen() {
        // Menu row 7 opens incomes. Index 12 of 13 rows would be past the end; here index 11 of 12
        // rows is record №12.
        IncomeActivity i = openRecord(7, IncomeListActivity.class, R.id.listview_incomelist_list,
                "inc0", 12, 11, IncomeActivity.class);
        assertEquals("Приход/Откачка №12", text(i, R.id.textview_title));
        assertEquals("Приход|04.03.2024   08:00|04.03.2024   08:45|03.03.2024", text(i, R.id.textview_income_type) + "|"
                + text(i, R.id.textview_income_start) + "|" + text(i, R.id.textview_income_end) + "|" + text(i, R.id.textview_income_ttn));
        assertEquals("Алексеев Бензовоз ДТ 3 10550 10000", text(i, R.id.textview_income_username) + " "
                + text(i, R.id.textview_income_car) + " " + text(i, R.id.textview_income_fuel) + " "
                + text(i, R.id.textview_income_tanknumber) + " " + text(i, R.id.textview_income_dozefact) + " "
                + text(i, R.id.textview_income_dozettnn));
    }

    @Test
    public void testActivityRestartsItselfTwice() {
        // Fails early if the manifest does not declare TestActivity.
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, TestActivity.class), 0));
        start(TestActivity.class, new Intent(app, TestActivity.class));
        int[] starts = new int[1];
        // Drains every recorded start and counts only those aimed at TestActivity.
        Runnable count = () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                if (next.getComponent().getClassName().equals(TestActivity.class.getName())) starts[0]++;
        };
        waitFor("two restarts", () -> { count.run(); return starts[0] == 2; });
        settle(1500); // the screen's own timer runs each second
        count.run();
        // The count stays at 2, so no third restart happened during the 1.5 s settle.
        assertEquals(2, starts[0]);
    }
}
