package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.fensalin.caliber.stub.DeviceStandIn;

/**
 * Runs the app against the device stand-in. Robolectric records startService and startActivity
 * and creates nothing, so host() does the host's part: it creates BluetoothService from the
 * recorded intent (and destroys it when the app stops it), and opened() builds a started activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    protected DeviceStandIn device;
    protected Application app;
    private ServiceController<BluetoothService> service;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void startDevice() throws Exception {
        device = DeviceStandIn.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("wifi_host", "127.0.0.1").putInt("wifi_port", device.getPort()).commit();
    }

    @After
    public void stopDevice() {
        // Screens left open would go on polling (update timers) into the next test's link.
        for (ActivityController<? extends Activity> screen : screens.values())
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already stopped or gone
            }
        if (service != null) service.destroy();
        device.close();
        Util.dismissConnectingDialog();
    }

    /** The host's part for services: the app's startService and stopService take effect. */
    protected void host() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null) service.destroy();
            service = null;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BluetoothService.class, intent).create();
            else service.withIntent(intent);
            service.startCommand(0, 1);
        }
    }

    protected boolean serviceRunning() {
        host();
        return service != null;
    }

    /** Lets the main looper and the link work until the condition holds, at most 30 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            host();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets the app work for a while with nothing to wait for. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("settle", () -> System.currentTimeMillis() >= end);
    }

    /** Opens the menu over a link to the stand-in, as LauncherActivity does after identification. */
    protected MenuActivity openMenu() {
        app.startService(new Intent(app, BluetoothService.class)
                .putExtra("Host", "127.0.0.1").putExtra("Port", device.getPort()));
        ((CaliberApplication) app).setWifiDevice("КМАЗС №007");
        host();
        return start(MenuActivity.class, new Intent(app, MenuActivity.class));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Waits for the app to start an activity of the given type, and builds it. */
    protected <T extends Activity> T opened(Class<T> type) {
        return opened(null, type);
    }

    /** The same over parent: as the system does, the parent stops before the new screen starts. */
    protected <T extends Activity> T opened(Activity parent, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                started[0] = next;
            return started[0] != null;
        });
        if (parent != null) screens.get(parent).pause().stop();
        return start(type, parceled(started[0]));
    }

    /** As the system hands intents between screens: through a Parcel. */
    private Intent parceled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    /** The screen over parent has finished: it goes and the parent starts again. */
    protected void back(Activity child, Activity parent) {
        back(child, parent, false);
    }

    /** The same, handing the child's result to a parent that started it for one. */
    protected void back(Activity child, Activity parent, boolean forResult) {
        waitFor("finish", child::isFinishing);
        screens.get(child).pause().stop().destroy();
        screens.get(parent).restart();
        if (forResult)
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parceled(shadowOf(child).getResultIntent()));
        screens.get(parent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen is made anew, as on rotation; the new instance takes its place. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate(T activity) {
        ActivityController<T> screen = (ActivityController<T>) screens.remove(activity);
        screen.recreate();
        screens.put(screen.get(), screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The user leaves for another app and comes back: the screen stops and starts again. */
    protected void leaveAndReturn(Activity activity) {
        screens.get(activity).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on an edited screen asks "Данные изменены", and "Да" saves. */
    protected void saveOnBack(Activity screen) {
        screen.onBackPressed();
        AlertDialog ask = latestDialog();
        assertEquals("Данные изменены", shadowOf(ask).getTitle().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
    }

    /** A list row, with every row laid out. */
    protected View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 100000);
        return list.getChildAt(position);
    }

    protected String row(Activity activity, int listId, int position, int viewId) {
        return ((TextView) row(activity, listId, position).findViewById(viewId)).getText().toString();
    }

    /** Long-presses a list row and picks an item of its context menu. */
    protected void contextItem(Activity activity, int listId, int position, String item) {
        row(activity, listId, position).performLongClick();
        ListView items = latestDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no menu item " + item);
    }

    /** Picks an item of the screen's options menu, built as the system builds it. */
    protected void optionsItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no menu item " + title);
    }

    protected void clickItem(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        waitFor("list item " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 100000);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The dialog fragment the screen shows now, once it is up. */
    protected AlertDialog fragmentDialog(FragmentActivity activity) {
        final AlertDialog[] shown = new AlertDialog[1];
        waitFor("dialog", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing())
                    shown[0] = (AlertDialog) ((DialogFragment) f).getDialog();
            return shown[0] != null;
        });
        return shown[0];
    }

    /** The newest plain dialog (AlertDialog.Builder, ProgressDialog) that is showing. */
    protected AlertDialog latestDialog() {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into a text dialog and presses OK. */
    protected void enter(AlertDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.dialog_text_edittext)).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    protected void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean sent(String command) {
        return device.getCore().received.contains(command);
    }
}
