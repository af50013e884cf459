package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Collections;

/**
 * Starts the app as a user would over Wi-Fi: LauncherActivity, "Поиск Wi-Fi", the access point
 * "Kmazs 7", its password, the link to the device stand-in, identification and the menu.
 */
public class AppStart extends DeviceTestBase {
    private static void say(String step) {
        System.out.println("[app] " + step);
    }

    @Test
    public void wifiSearchConnectsAndOpensTheMenu() {
        shadowOf(app).grantPermissions("android.permission.NEARBY_WIFI_DEVICES", "android.permission.ACCESS_FINE_LOCATION");
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = "Kmazs 7";
        accessPoint.BSSID = "02:00:00:00:00:07";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(accessPoint));

        LauncherActivity launcher = start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        say("LauncherActivity opened; device stand-in on 127.0.0.1:" + device.getPort());
        click(launcher, R.id.button_launcheractivity_wifi);
        say("\"Поиск Wi-Fi\" pressed");
        waitFor("password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Подключение к точке доступа".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        say("found: " + text(launcher, R.id.textview_devicelistitem_name) + "; " + shadowOf(dialog).getTitle());
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("12345678");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        waitFor("network request", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        say("access point joined");

        MenuActivity menu = opened(MenuActivity.class);
        say("identified; MenuActivity opened titled " + text(menu, R.id.titlebar));
        assertTrue(sent("DIAGID"));
        assertEquals("КМАЗС №007", text(menu, R.id.titlebar));
    }
}
