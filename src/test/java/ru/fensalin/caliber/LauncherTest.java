/*
 * Robolectric tests of the launcher against either the base class's device or a loopback TCP
 * server standing in for it. fakeDevice starts a daemon thread that accepts one connection after
 * another, counts each request that starts with a 'D' followed by five more bytes, and answers it
 * with the current reply. connect starts BluetoothService toward that port, then waits for a new
 * request and for the given refusal toast. Tests set reply before each connect, since the server
 * thread reads it at every request. The @After hook closes the server, which ends its accept loop.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The launcher: identification refused or unanswered, the link lost on the menu, a crash, the version. */
public class LauncherTest extends DeviceTestBase {
    /**
     * Counts identification requests over every connection in a test. connect compares it with a
     * snapshot, and fiveTimeoutsGiveUp checks the total.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Written by the test thread and read by the server thread, so it is volatile. Null leaves
     * each request unanswered.
     */
    private volatile byte[] reply;
    private ServerSocket server;

    @After
    public void closeFakeDevice() throws Exception {
        // Stays null in tests that never call fakeDevice. Closing it makes accept throw, and the
        // loop then exits because isClosed is true.
        if (server != null) server.close();
    }

    /** A device that answers each DIAGID with {@link #reply}, or not at all when it is null. */
    private int fakeDevice() throws Exception {
        // Port 0 takes any free port, bound to loopback only, with a backlog of one pending
        // connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    // Scans the stream byte by byte. A 'D' counts as one DIAGID only when five
                    // more bytes follow, because readNBytes returns fewer bytes at end of stream.
                    for (int b; (b = in.read()) >= 0; )
                        if (b == 'D' && in.readNBytes(5).length == 5) {
                            asked.incrementAndGet();
                            if (reply != null) s.getOutputStream().write(reply);
                        }
                } catch (Exception e) {
                    // the app dropped the link: take the next one
                }
            }
        });
        // A daemon thread, so a thread still blocked in accept cannot keep the JVM running after
        // the tests.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Starts the service as LauncherActivity.connectWifi does; the launcher then identifies. */
    private void connect(int port, String refusal) {
        // The snapshot makes the wait pass only on a request sent after this call, not on one from
        // an earlier connection.
        int before = asked.get();
        app.startService(new Intent(app, BluetoothService.class).putExtra("Host", "127.0.0.1").putExtra("Port", port));
        waitFor("DIAGID", () -> asked.get() > before);
        waitFor(refusal, () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serviceRunning());
    }

    /**
     * Drains the whole queue of started activities, so a later call sees only activities started
     * after this one.
     */
    private boolean started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return true;
        return false;
    }

    private static byte[] withChecksum(byte[] d) {
        int sum = 0;
        // Sums bytes 6 to 45 as unsigned values and stores the one's complement of the sum at
        // 52-53, low byte first. A sum of 0x0123 is stored as 0xFEDC, that is DC FE.
        for (int i = 6; i < 46; i++) sum += d[i] & 0xFF;
        ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).putShort(52, (short) (sum ^ 0xFFFF));
        return d;
    }

    @Test
    public void wrongIdentificationIsRefusedAndStopsTheService() throws Exception {
        int port = fakeDevice();
        start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        byte[] good = device.getCore().diagId();

        // 53 bytes trigger the length refusal, and flipping the lowest bit of byte 52 breaks the
        // checksum. Byte 6 lies inside the checksummed range, so after changing it the checksum is
        // recomputed and only the protocol refusal applies.
        reply = Arrays.copyOf(good, 53);
        connect(port, "Неверная длина идентификатора");
        reply = good.clone();
        reply[52] ^= 1;
        connect(port, "Неверная контрольная сумма");
        reply = good.clone();
        reply[6] = 2;
        reply = withChecksum(reply);
        connect(port, "Неверная версия протокола");

        // Three connections gave exactly three requests, so a refused answer is never asked again.
        assertEquals(3, asked.get());
        assertFalse(started(MenuActivity.class));
    }

    @Test
    public void fiveTimeoutsGiveUp() throws Exception {
        int port = fakeDevice();
        start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        connect(port, "Таймаут запроса");
        // reply stayed null, so the launcher asked five times before giving up with the timeout
        // toast.
        assertEquals(5, asked.get());
    }

    private void backAtTheLauncherWith(String title, String message) {
        AlertDialog dialog = fragmentDialog(opened(LauncherActivity.class));
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(message));
    }

    @Test
    public void linkLostOnTheMenuReturnsToTheLauncherWithTheReason() {
        MenuActivity menu = openMenu();
        // Waits for the "Connected" broadcast so the link is up before the device is closed under
        // the menu.
        waitFor("link", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "Connected".equals(i.getAction())));
        device.close();
        clickItem(menu, R.id.listview_menuactivity_menu, 0);
        backAtTheLauncherWith("Связь потеряна", "связь прервана");
    }

    @Test
    public void bluetoothOffEndsOnlyABluetoothSession() {
        openMenu();
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(off);
        // With no Bluetooth device set in the application, the same STATE_OFF broadcast leaves the
        // menu alone.
        settle(200);
        assertFalse(started(LauncherActivity.class));

        ((CaliberApplication) app).setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07"));
        app.sendBroadcast(off);
        backAtTheLauncherWith("Связь потеряна", "Bluetooth выключен");
    }

    @Test
    public void uncaughtErrorReopensTheLauncherWithTheReport() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler is installed here; the saved one is restored in finally so later
        // tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("сбой");
            });
            crash.start();
            // join ensures the thread has ended before the launcher's report dialog is looked for.
            crash.join();
            backAtTheLauncherWith("Отчет об ошибке", "IllegalStateException: сбой");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void tappingTheTitleShowsTheVersion() {
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        click(launcher, R.id.textview_title);
        assertEquals("Версия приложения: alpha 1.0.17", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
