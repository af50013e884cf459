/*
 * Tests of the request path from DataProvider through BluetoothService to a TCP peer and back to
 * an OnShowResult screen. connect registers a receiver for the "Connected" broadcast, builds a
 * bare Screen that records each Request passed to showResult, starts the service toward a loopback
 * port, and waits for the broadcast. A DataProvider is then built on that screen. The peer is
 * either the base class's device or a small local server that answers too much or nothing at all.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BluetoothService, ProtocolWorker and DataProvider carrying requests to the device and back. */
public class ProtocolTest extends DeviceTestBase {
    /**
     * A minimal activity that records results in the order showResult receives them.
     */
    public static class Screen extends Activity implements OnShowResult {
        final List<Request> results = new ArrayList<>();

        @Override
        public void showResult(Request request) {
            results.add(request);
        }
    }

    /**
     * Holds the transport name from each "Connected" broadcast. Each connect call registers one
     * more receiver.
     */
    private final List<String> connected = new ArrayList<>();

    private Screen connect(int port) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.add(intent.getStringExtra("Transport"));
            }
        }, new IntentFilter("Connected"));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // As LauncherActivity.connectWifi starts it.
        app.startService(new Intent(app, BluetoothService.class).putExtra("Host", "127.0.0.1").putExtra("Port", port));
        waitFor("Connected", () -> !connected.isEmpty());
        return screen;
    }

    private static String text(Request request) throws Exception {
        byte[] b = request.getReceiveBuffer();
        // Drops the first eight bytes of the receive buffer and decodes the rest as CP1251.
        return new String(b, 8, b.length - 8, Charset.forName("CP1251"));
    }

    @Test
    public void requestsReachTheDeviceAndRepliesComeBackToShowResult() throws Exception {
        Screen screen = connect(device.getPort());
        assertEquals("wifi", connected.get(0));
        DataProvider provider = new DataProvider(screen);

        provider.fetchDiagId();
        waitFor("DIAGID", () -> screen.results.size() == 1);
        Request diag = screen.results.get(0);
        assertEquals(Request.Result.ok, diag.getResult());
        assertEquals(Request.ID_DIAGID, diag.getId());
        // The reply starts with "DIAGID", and byte 12 must be 7. The little-endian value at 52-53
        // must equal provider.crc over 6..46 masked to 16 bits.
        assertEquals("DIAGID", new String(diag.getReceiveBuffer(), 0, 6, "CP1251"));
        assertEquals(7, diag.getReceiveBuffer()[12]);
        assertEquals(provider.crc(diag.getReceiveBuffer(), 6, 46) & 0xFFFF,
                (diag.getReceiveBuffer()[52] & 0xFF) | (diag.getReceiveBuffer()[53] & 0xFF) << 8);

        // The save's own result arrives as result 1, so FUEL is result 2. The fuel code 0x42 comes
        // back as "42".
        provider.saveFuel(-1, new Fuel(0x42, "А-80"));
        provider.fetchFuel(3);
        waitFor("FUEL", () -> screen.results.size() == 3);
        assertEquals(Request.ID_FUEL, screen.results.get(2).getId());
        assertEquals("FUEL 3,42,А-80", text(screen.results.get(2)).replace("\"", ""));
    }

    @Test
    public void diagnosticReplyLongerThanTheBufferIsCutNotFatal() throws Exception {
        try (ServerSocket chatty = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = chatty.accept()) {
                    // Reads the 6-byte request and answers with the identification padded with
                    // zeros to 9000 bytes. It then reads until the app closes the link, so the
                    // socket stays open meanwhile.
                    s.getInputStream().read(new byte[6]);
                    byte[] reply = Arrays.copyOf(device.getCore().diagId(), 9000);   // 54 bytes and more
                    s.getOutputStream().write(reply);
                    while (s.getInputStream().read() >= 0) { }
                } catch (Exception ignored) { }
            });
            answer.start();
            Screen screen = connect(chatty.getLocalPort());
            new DataProvider(screen).fetchDiagId();
            waitFor("DIAGID", () -> !screen.results.isEmpty());
            assertEquals(Request.Result.ok, screen.results.get(0).getResult());
            // The over-long reply still ends as ok, with its buffer cut to 8192 bytes.
            assertEquals(8192, screen.results.get(0).getReceiveBuffer().length);
        }
    }

    @Test
    public void unansweredRequestEndsInOneTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
                    // Reads and ignores everything, so the request is never answered.
                    while (in.read() >= 0) { }
                } catch (Exception ignored) { }
            });
            reader.start();
            Screen screen = connect(silent.getLocalPort());
            DataProvider provider = new DataProvider(screen);
            // A 300 ms timeout. The extra 300 ms settle below shows that no second result follows
            // the first.
            provider.fetchData("SETT", Request.ID_SETTINGS, 300L);
            waitFor("timeout", () -> !screen.results.isEmpty());
            settle(300);
            assertEquals(1, screen.results.size());
            assertEquals(Request.Result.timeout, screen.results.get(0).getResult());
            assertTrue(screen.results.get(0).getReceiveBuffer().length == 0);
        }
    }
}
