/*
 * Checks two Wi-Fi helpers against Robolectric's WifiManager and ConnectivityManager shadows. The
 * scan test seeds scan results and preferences, runs the scan task and pumps the main looper until
 * it finishes. It then expects only the two Kmazs networks, each once and in scan order, carrying
 * the stored host and port. The connect test plays the system's network callback by hand to see
 * the connector report success, bind the process, replace its request on a second connect and
 * release it on disconnect.
 */
package ru.fensalin.caliber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** WifiScanTask and WifiApConnector against Robolectric's Wi-Fi and connectivity shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk=35)
public class WifiTest
{
	private final Context context=RuntimeEnvironment.getApplication();

	/**
	 * The BSSID ends in the SSID length. Kmazs 7 and HomeNet both get :07 and KMAZS 12 gets :08,
	 * so the two Kmazs 7 entries are identical.
	 */
	private static ScanResult ap(String ssid)
	{
		ScanResult r=new ScanResult();
		r.SSID=ssid;
		r.BSSID="02:00:00:00:00:0"+ssid.length();
		return r;
	}

	@Test
	public void scanReportsEachKmazsAccessPointOnceWithHostFromSetting() throws Exception
	{
		// commit writes synchronously, so the values are stored before the task reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wifi_host","127.0.0.1").putInt("wifi_port",5555).commit();
		// Kmazs 7 appears twice and HomeNet does not match, so two devices are expected. KMAZS 12
		// shows that the name match ignores case.
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
			.setScanResults(Arrays.asList(ap("Kmazs 7"),ap("KMAZS 12"),ap("HomeNet"),ap("Kmazs 7")));
		final List<DeviceListItem> found=new ArrayList<DeviceListItem>(),finished=new ArrayList<DeviceListItem>();
		WifiScanTask task=new WifiScanTask(context,new WifiScanTask.Listener()
		{
			public void onDeviceFound(DeviceListItem item) { found.add(item); }
			public void onScanFinished(List<DeviceListItem> items) { finished.addAll(items); }
		});
		task.execute();
		// AsyncTask delivers progress and its result on the main looper, and its status turns
		// FINISHED only there. The loop therefore idles that looper between 50 ms sleeps, for at
		// most 300 × 50 ms = 15 s.
		for(int i=0;i<300 && task.getStatus()!=AsyncTask.Status.FINISHED;i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(AsyncTask.Status.FINISHED,task.getStatus());
		assertEquals(2,found.size());
		assertEquals("Kmazs 7",found.get(0).wifiSsid);
		assertEquals("KMAZS 12",found.get(1).wifiSsid);
		// The final list holds the same items as the per-item reports, in the same order.
		assertEquals(found,finished);
		for(DeviceListItem item:found)
		{
			assertEquals(DeviceListItem.Kind.WIFI,item.kind);
			assertEquals("127.0.0.1",item.wifiHost);
			assertEquals(5555,item.wifiPort);
		}
	}

	@Test
	public void connectReportsAvailableAndUnavailable()
	{
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final List<String> events=new ArrayList<String>();
		WifiApConnector.Callback callback=new WifiApConnector.Callback()
		{
			public void onConnected() { events.add("connected"); }
			public void onError(String message) { events.add("error"); }
		};
		WifiApConnector connector=new WifiApConnector(context);
		// disconnect before any connect must not fail.
		connector.disconnect();
		connector.connect("Kmazs 7","12345678",callback);
		Network network=ShadowNetwork.newInstance(7);
		// Plays the system granting the request: the only registered callback receives network 7.
		shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(network);
		assertEquals(Arrays.asList("connected"),events);
		assertEquals(network,cm.getBoundNetworkForProcess());

		connector.connect("Kmazs 7","87654321",callback);
		// A second connect leaves exactly one callback registered and unbinds the process from the
		// first network.
		assertEquals(1,shadowOf(cm).getNetworkCallbacks().size());
		assertNull(cm.getBoundNetworkForProcess());
		// onUnavailable, sent when the request cannot be met, becomes onError.
		shadowOf(cm).getNetworkCallbacks().iterator().next().onUnavailable();
		assertEquals(Arrays.asList("connected","error"),events);

		connector.disconnect();
		// disconnect unregisters the pending request, leaving no callbacks.
		assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
	}
}
