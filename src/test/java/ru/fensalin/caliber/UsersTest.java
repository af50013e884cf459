/*
 * Drives the user screens from the menu against the simulated device: the paged user list, editing
 * every field of one user, a save that times out, adding and deleting users, and the per-user
 * limit list with its edit screen. Each test reaches screens by clicks and answers dialogs through
 * small helpers. It then checks both the texts on screen and the command strings the device
 * received, so displayed values and their wire encodings (hex numbers, reversed key bytes) are
 * compared side by side. The tests rely on the device's starting tables: 12 users, the first with
 * two limits and the second with one.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Menu "Пользователи": the user list, the user screen and the user's individual limits. */
public class UsersTest extends DeviceTestBase {
    /** The user list, from the menu over a live link. */
    private UserListActivity users() {
        // Position 1 of the menu list is the entry that leads to UserListActivity.
        MenuActivity menu = openMenu();
        clickItem(menu, R.id.listview_menuactivity_menu, 1);
        return opened(menu, UserListActivity.class);
    }

    /** Height the lists are laid out at: all rows in view, unless a test scrolls. */
    private int height = 100000;

    /**
     * Reads one row's text. The list is measured and laid out first because ListView builds child
     * views only for positions that fit in the laid-out height. getChildAt counts from the first
     * visible row, hence the subtraction. A position outside the visible window gives no child.
     */
    private String row(ListView list, int position, int viewId) {
        list.measure(0, 0);
        list.layout(0, 0, 480, height);
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(viewId)).getText().toString();
    }

    /**
     * Counts adapter entries, including rows that still show the loading placeholder, not views on
     * screen.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * Clicks each given position in the dialog's list, then confirms. In the multi-choice lists
     * used here each click toggles one entry, so repeating a position would undo it.
     */
    private void pick(AlertDialog dialog, int... positions) {
        for (int p : positions) dialog.getListView().performItemClick(null, p, p);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void usersArePagedAndScrollingLoadsTheNextPage() {
        // Twelve seeded users plus these ten make 22. The leading -1 appends a record. Each id is
        // 100+k in hex, so k=9 sends 6d and the list later shows ID: 109. The fields 1,1,26 give
        // the service date 01.01.2026.
        for (int k = 0; k < 10; k++)   // 22 users: pages 1 and 2 come at start, page 3 on scrolling
            device.getCore().handle("USER -1,\"Гость " + k + "\",0,0,0,0,1,1,26," + Integer.toHexString(100 + k)
                    + ",0000000000000000,,ff,0,\"\"");
        UserListActivity screen = users();
        ListView list = screen.findViewById(R.id.listview_userlistactivity_users);
        // Row 19 is the twelve seeded users plus Гость 7. It holding a name means both ten-row
        // pages have arrived.
        waitFor("two pages", () -> rows(list) == 22 && !row(list, 19, R.id.textview_useritem_username).startsWith("Загрузка"));
        assertEquals("Иванов", row(list, 0, R.id.textview_useritem_username).trim());
        assertEquals("ID: 1, C3B2A10000000000, обслуж. до 31.12.2025", row(list, 0, R.id.textview_useritem_details));
        assertEquals("Гость 7", row(list, 19, R.id.textview_useritem_username).trim());
        // Rows 20 and 21 belong to page 3, which has not been requested yet. They show the
        // placeholder while the count already says 22.
        assertEquals("Загрузка...", row(list, 21, R.id.textview_useritem_username));

        // With a 400-pixel height only a window of rows becomes real views. setSelection(21) then
        // moves the first visible position, and row() must offset by it.
        height = 400;
        list.setSelection(21);
        list.layout(0, 0, 480, height);
        // Calls the list's registered scroll listener as if a scroll had just stopped. That is the
        // event on which the screen decides to load the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("page 3", () -> !row(list, 21, R.id.textview_useritem_username).startsWith("Загрузка"));
        // DBVIEW usr,3 is the request for page 3 of the user table.
        assertTrue(sent("DBVIEW usr,3"));
        assertEquals("Гость 9", row(list, 21, R.id.textview_useritem_username).trim());
        // Гость 9 was sent with hex id 6d, displayed here as decimal 109.
        assertEquals("ID: 109, 0000000000000000, обслуж. до 01.01.2026", row(list, 21, R.id.textview_useritem_details));
        assertTrue(text(screen, R.id.textview_userlistactivity_usernumber).endsWith(" / 22"));
    }

    /**
     * List positions match the device's user indexes, so position 2 is the index later sent as
     * USER 2.
     */
    private UserActivity openUser(UserListActivity list, int position) {
        clickItem(list, R.id.listview_userlistactivity_users, position);
        return opened(list, UserActivity.class);
    }

    /**
     * Collects the fourteen displayed fields in a fixed order, so index 11 is the password hash.
     * The tests compare them joined with | to get one readable mismatch.
     */
    private String[] userFields(UserActivity u) {
        int[] ids = {R.id.textview_title, R.id.textview_useractivity_name, R.id.textview_useractivity_daylimit,
                R.id.textview_useractivity_additionallimit, R.id.textview_useractivity_additionaltype,
                R.id.textview_useractivity_rights, R.id.textview_useractivity_tables, R.id.textview_useractivity_fuels,
                R.id.textview_useractivity_date, R.id.textview_useractivity_id, R.id.textview_useractivity_key,
                R.id.textview_useractivity_password, R.id.textview_useractivity_shifttype, R.id.textview_useractivity_shifttime};
        String[] v = new String[ids.length];
        for (int k = 0; k < ids.length; k++) v[k] = text(u, ids[k]);
        return v;
    }

    @Test
    public void everyFieldEditedIsSavedAndReadBack() {
        UserListActivity list = users();
        UserActivity user = openUser(list, 2);   // Кузнецов: no shift start, rights 5, all fuels
        assertEquals("Кузнецов", text(user, R.id.textview_useractivity_name));
        // The password field shows a hash. It is kept to prove that entering a new password
        // changes it.
        String oldHash = text(user, R.id.textview_useractivity_password);

        click(user, R.id.textview_useractivity_name);
        enter(fragmentDialog(user), "Петров-2");
        click(user, R.id.textview_useractivity_daylimit);
        enter(fragmentDialog(user), "250");
        click(user, R.id.textview_useractivity_additionallimit);
        enter(fragmentDialog(user), "5000");
        click(user, R.id.textview_useractivity_additionaltype);
        // Additional-limit type option 2 is shown as Постоянный and sent as 1.
        pick(fragmentDialog(user), 2);
        click(user, R.id.textview_useractivity_rights);
        // Кузнецов's rights are 5, bits 0 and 2. Toggling 2, 1 and 7 leaves bits 0, 1 and 7, which
        // is 0x83 in the save and three names on screen.
        pick(fragmentDialog(user), 2, 1, 7);
        click(user, R.id.textview_useractivity_tables);
        // Toggling option 1 turns the table mask 10 into 30 (hex), shown as two names.
        pick(fragmentDialog(user), 1);
        click(user, R.id.textview_useractivity_fuels);
        // All three fuels were allowed. Toggling option 0 drops АИ92 and leaves ids 2 and 3.
        pick(fragmentDialog(user), 0);
        click(user, R.id.textview_useractivity_date);
        // DatePicker months count from 0, so month 5 is June. The screen shows 15.06.2030, and the
        // save sends 15,6,30 with the year less 2000.
        AlertDialog d = fragmentDialog(user);
        ((DatePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).updateDate(2030, 5, 15);
        press(d, AlertDialog.BUTTON_POSITIVE);
        click(user, R.id.textview_useractivity_id);
        // 777 is sent in hex as 309.
        enter(fragmentDialog(user), "777");
        click(user, R.id.textview_useractivity_key);
        // The key is shown padded to 16 hex digits, 0000000000001A2B, and sent with its bytes
        // reversed, 2B1A000000000000.
        enter(fragmentDialog(user), "1a2b");
        click(user, R.id.textview_useractivity_password);
        // The save sends the plain password 4321; the screen only ever shows its hash.
        enter(fragmentDialog(user), "4321");
        click(user, R.id.textview_useractivity_shifttype);
        pick(fragmentDialog(user), 1);
        click(user, R.id.textview_useractivity_shifttime);
        d = fragmentDialog(user);
        TimePicker time = d.findViewById(R.id.dialog_time_timepicker);
        // 07:40 goes out as 2e, which is 46 = 7 × 6 + 4 ten-minute steps.
        time.setHour(7);
        time.setMinute(40);
        press(d, AlertDialog.BUTTON_POSITIVE);

        String[] edited = userFields(user);
        // The new hash is read from the screen, not computed here, so the expected row only pins
        // that it changed.
        String hash = edited[11];
        assertNotEquals(oldHash, hash);
        String[] expected = {"Пользователь ID 777", "Петров-2", "250", "5000", "Постоянный",
                "Пользователь\nАдминистратор\nЗаблокирован", "Разрешенные ГСМ\nИндивидуальные лимиты", "АИ95\nДТ",
                "15.06.2030", "777", "0000000000001A2B", hash, "Указано явно", "07:40"};
        // Edits show on screen before any save; the device has not been told yet at this point.
        assertEquals(String.join("|", expected), String.join("|", edited));

        shadowOf(user).clickMenuItem(0);   // "Сохранить": the screen shows what the device stored
        // Day limit 250 goes out as fa and 5000 as 1388. Fuel ids travel as a quoted list with a
        // trailing comma.
        waitFor("save reply", () -> sent("USER 2,\"Петров-2\",fa,1388,1,83,15,6,30,309,2B1A000000000000,4321,2e,30,\"2,3,\"")
                && "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
        // After the reply the screen shows the record as the device returned it, which must equal
        // the edits.
        assertEquals(String.join("|", expected), String.join("|", userFields(user)));

        click(user, R.id.button_back);
        back(user, list, false);
        // A second screen for the same position must show the same stored values, so the save
        // outlived the first screen.
        UserActivity again = openUser(list, 2);
        assertEquals(String.join("|", expected), String.join("|", userFields(again)));
    }

    @Test
    public void userSaveThatTimesOutStillAsksBeforeLeaving() {
        UserActivity user = openUser(users(), 2);
        click(user, R.id.textview_useractivity_name);
        enter(fragmentDialog(user), "Петров");
        user = rotate(user);   // the edits, and their mark, outlive re-creation
        synchronized (device.getCore()) {   // the device is busy past the save's timeout
            // waitFor runs inside the synchronized block, so the core's monitor stays held until
            // the timeout toast appears.
            shadowOf(user).clickMenuItem(0);
            waitFor("timeout", () -> "Таймаут запроса".equals(ShadowToast.getTextOfLatestToast()));
        }
        // A failed save leaves the edits marked as unsaved, so leaving asks for confirmation.
        user.onBackPressed();
        assertEquals("Данные изменены", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void userIsAddedAndDeleted() {
        UserListActivity screen = users();
        ListView list = screen.findViewById(R.id.listview_userlistactivity_users);
        // The device starts with 12 users.
        waitFor("users", () -> rows(list) == 12);

        click(screen, R.id.button_add);
        UserActivity user = opened(screen, UserActivity.class);
        assertEquals("Новый пользователь", text(user, R.id.textview_title));
        click(user, R.id.textview_useractivity_name);
        enter(fragmentDialog(user), "Сидоров");
        click(user, R.id.textview_useractivity_id);
        enter(fragmentDialog(user), "42");
        // Only name and ID are set. The other fields keep their defaults, which is why the row
        // shows key 0000000000000000 and date 01.01.2000.
        click(user, R.id.button_useractivity_save);
        back(user, screen, false);
        // The new user takes the next index, 12, at the end of the list.
        waitFor("13 users", () -> rows(list) == 13 && row(list, 12, R.id.textview_useritem_username).trim().equals("Сидоров"));
        assertEquals("ID: 42, 0000000000000000, обслуж. до 01.01.2000", row(list, 12, R.id.textview_useritem_details));

        // Deletes Смирнов at position 1; the device is sent his index, as deluser 1.
        contextItem(screen, R.id.listview_userlistactivity_users, 1, "Удалить");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Rows after the removed one move up, so Сидоров goes from 12 to 11.
        waitFor("gap closed", () -> rows(list) == 12 && row(list, 11, R.id.textview_useritem_username).trim().equals("Сидоров"));
        assertTrue(sent("deluser 1"));
        assertEquals("Иванов", row(list, 0, R.id.textview_useritem_username).trim());
        assertEquals("Кузнецов", row(list, 1, R.id.textview_useritem_username).trim());
    }

    /** Each row of a limit list as "fuel amount action". */
    private String limitRows(ListView list) {
        // Reads every row, so the whole list must fit in the current layout height.
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < rows(list); k++)
            b.append(row(list, k, R.id.textview_limititem_fuel)).append(' ').append(row(list, k, R.id.textview_limititem_amount))
                    .append(' ').append(row(list, k, R.id.textview_limititem_action)).append(';');
        return b.toString();
    }

    /**
     * Fills the edit screen opened by the preceding add or row click: fuel option, amount text and
     * action option. Its OK button returns to the list.
     */
    private void editLimit(LimitListActivity limits, int fuel, String amount, int action) {
        LimitEditActivity edit = opened(limits, LimitEditActivity.class);
        click(edit, R.id.textview_limitedit_fuel);
        pick(fragmentDialog(edit), fuel);
        click(edit, R.id.textview_limitedit_amount);
        enter(fragmentDialog(edit), amount);
        click(edit, R.id.textview_limitedit_action);
        pick(fragmentDialog(edit), action);
        click(edit, R.id.button_limitedit_ok);
        back(edit, limits, true);
    }

    @Test
    public void userLimitsAreListedAddedEditedAndDeleted() {
        UserListActivity screen = users();
        UserActivity user = openUser(screen, 0);   // Иванов: two limits
        assertEquals("2 лимита", text(user, R.id.textview_useractivity_individuals));
        click(user, R.id.textview_useractivity_individuals);
        LimitListActivity limits = opened(user, LimitListActivity.class);
        ListView list = limits.findViewById(R.id.listview_limitlistactivity_limitlist);
        assertEquals("Пользователь ID 1", text(limits, R.id.textview_limitlistactivity_title));
        // Иванов's two seeded limits, in device order.
        assertEquals("АИ92 100 л. Применять;АИ95 200 л. Не ограничивать;", limitRows(list));

        click(limits, R.id.button_limitlistactivity_add);
        // Fuel option 2 is ДТ and action 0 is Не учитывать; the limit is appended as the third
        // row.
        editLimit(limits, 2, "300", 0);
        waitFor("added", () -> rows(list) == 3);
        clickItem(limits, R.id.listview_limitlistactivity_limitlist, 0);
        // Editing row 0 replaces АИ92 100 Применять in place with АИ95 150 Не ограничивать.
        editLimit(limits, 1, "150", 1);
        waitFor("edited", () -> limitRows(list).startsWith("АИ95 150 л."));
        assertEquals("АИ95 150 л. Не ограничивать;АИ95 200 л. Не ограничивать;ДТ 300 л. Не учитывать;", limitRows(list));

        // Row 1 is the original АИ95 200. dellimit carries user index 0 and limit index 1.
        contextItem(limits, R.id.listview_limitlistactivity_limitlist, 1, "Удалить лимит");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted", () -> rows(list) == 2);
        assertTrue(sent("dellimit 0,1"));
        click(limits, R.id.button_back);
        back(limits, user, true);
        // The count still reads 2: one limit added, one deleted.
        assertEquals("2 лимита", text(user, R.id.textview_useractivity_individuals));

        click(user, R.id.textview_useractivity_individuals);   // read back from the device
        ListView again = opened(user, LimitListActivity.class).findViewById(R.id.listview_limitlistactivity_limitlist);
        // Only the edited limit and the added one remain.
        assertEquals("АИ95 150 л. Не ограничивать;ДТ 300 л. Не учитывать;", limitRows(again));
    }

    @Test
    public void limitScreensKeepTheirUserAndEditsOverRotation() {
        UserActivity user = openUser(users(), 1);   // Смирнов: one limit
        click(user, R.id.textview_useractivity_individuals);
        // The limit list is re-created before any edit, so it must keep which user it belongs to.
        LimitListActivity limits = rotate(opened(user, LimitListActivity.class));
        ListView list = limits.findViewById(R.id.listview_limitlistactivity_limitlist);

        click(limits, R.id.button_limitlistactivity_add);
        LimitEditActivity edit = opened(limits, LimitEditActivity.class);
        click(edit, R.id.textview_limitedit_amount);
        enter(fragmentDialog(edit), "70");
        // Checks that the typed, unsaved amount survives re-creation and still reaches the device.
        edit = rotate(edit);
        saveOnBack(edit);
        back(edit, limits, true);
        waitFor("added", () -> rows(list) == 2);
        // User 1, new limit -1, fuel 1, amount 46 hex = 70, action 0; the fields not touched keep
        // their defaults.
        assertTrue(sent("LIMIT 1,-1,1,46,0"));

        contextItem(limits, R.id.listview_limitlistactivity_limitlist, 0, "Удалить лимит");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted", () -> rows(list) == 1);
        // dellimit 1,0 is user index 1, limit index 0.
        assertTrue(sent("dellimit 1,0"));
        limits = rotate(limits);   // made anew once more: the list read after the delete stays
        assertEquals(1, rows(limits.findViewById(R.id.listview_limitlistactivity_limitlist)));
    }
}
