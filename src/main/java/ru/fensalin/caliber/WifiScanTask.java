package ru.fensalin.caliber;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches for access points with "Kmazs" in the
 * SSID. The scan is requested once and its results are read every POLL_MS for SCAN_MS, so no
 * broadcast is needed. The device's address comes from the default preferences "wifi_host" and
 * "wifi_port".
 */
public class WifiScanTask extends AsyncTask<Void,DeviceListItem,List<DeviceListItem>>
{
	public interface Listener
	{
		void onDeviceFound(DeviceListItem item);
		void onScanFinished(List<DeviceListItem> items);
	}

	private static final int SCAN_MS=6000,POLL_MS=500;
	private final WifiManager wifiManager;
	private final Listener listener;
	private final String host;
	private final int port;

	public WifiScanTask(Context context,Listener listener)
	{
		Context app=context.getApplicationContext();
		wifiManager=(WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(app);
		host=prefs.getString("wifi_host","192.168.4.1");
		port=prefs.getInt("wifi_port",8080);
		this.listener=listener;
	}

	@Override
	protected List<DeviceListItem> doInBackground(Void... params)
	{
		List<DeviceListItem> found=new ArrayList<DeviceListItem>();
		wifiManager.startScan();
		for(int i=0;i<=SCAN_MS/POLL_MS && !isCancelled();i++)
		{
			List<ScanResult> results=wifiManager.getScanResults();
			if(results!=null)
				for(ScanResult r:results)
				{
					if(r.SSID==null || !r.SSID.toLowerCase().contains("kmazs")) continue;
					DeviceListItem item=DeviceListItem.wifi(r.SSID,host,port);
					boolean known=false;
					for(DeviceListItem f:found)
						known|=f.sameWifiIdentity(item);
					if(known) continue;
					found.add(item);
					publishProgress(item);
				}
			try
			{
				Thread.sleep(POLL_MS);
			}
			catch(InterruptedException e)
			{
				break;
			}
		}
		return found;
	}

	@Override
	protected void onProgressUpdate(DeviceListItem... items)
	{
		listener.onDeviceFound(items[0]);
	}

	@Override
	protected void onPostExecute(List<DeviceListItem> items)
	{
		listener.onScanFinished(items);
	}
}
