package ru.fensalin.caliber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Joins the device's access point. From API 29
 * the network is requested with WifiNetworkSpecifier and the process is bound to it, so the plain
 * socket of BluetoothService goes there; below 29 the network is added through WifiManager.
 * Callbacks come on the UI thread, an error within TIMEOUT_MS (the launcher waits 45 s).
 */
public class WifiApConnector
{
	public interface Callback
	{
		void onConnected();
		void onError(String message);
	}

	private static final int TIMEOUT_MS=40000;
	private static final String ERROR="Не удалось подключиться к сети Wi-Fi";
	private final Context context;
	private final Handler handler=new Handler(Looper.getMainLooper());
	private ConnectivityManager.NetworkCallback networkCallback;
	private int netId=-1;

	public WifiApConnector(Context context)
	{
		this.context=context.getApplicationContext();
	}

	public void connect(String ssid,String password,final Callback callback)
	{
		disconnect();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
		{
			WifiNetworkSpecifier.Builder spec=new WifiNetworkSpecifier.Builder().setSsid(ssid);
			try
			{
				//Исключение только для пароля не в ASCII; пароль короче 8 или длиннее 63 символов кончается onUnavailable
				if(password.length()>0) spec.setWpa2Passphrase(password);
			}
			catch(IllegalArgumentException e)
			{
				callback.onError("Неверный пароль Wi-Fi");
				return;
			}
			NetworkRequest request=new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.setNetworkSpecifier(spec.build())
				.build();
			final ConnectivityManager cm=connectivity();
			networkCallback=new ConnectivityManager.NetworkCallback()
			{
				@Override
				public void onAvailable(Network network)
				{
					cm.bindProcessToNetwork(network);
					callback.onConnected();
				}

				@Override
				public void onUnavailable()
				{
					callback.onError(ERROR);
				}
			};
			cm.requestNetwork(request,networkCallback,handler,TIMEOUT_MS);
			return;
		}
		final WifiManager wm=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		final WifiConfiguration conf=new WifiConfiguration();
		conf.SSID="\""+ssid+"\"";
		if(password.length()>0) conf.preSharedKey="\""+password+"\"";
		else conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		netId=wm.addNetwork(conf);
		if(netId==-1 || !wm.enableNetwork(netId,true))
		{
			callback.onError(ERROR);
			return;
		}
		//Ожидание подключения к сети и получения адреса, раз в секунду
		handler.post(new Runnable()
		{
			int left=TIMEOUT_MS/1000;

			@Override
			public void run()
			{
				WifiInfo info=wm.getConnectionInfo();
				if(info!=null && conf.SSID.equals(info.getSSID()) && info.getIpAddress()!=0)
					callback.onConnected();
				else if(--left>0)
					handler.postDelayed(this,1000);
				else
					callback.onError(ERROR);
			}
		});
	}

	public void disconnect()
	{
		handler.removeCallbacksAndMessages(null);
		if(networkCallback!=null)
		{
			ConnectivityManager cm=connectivity();
			cm.unregisterNetworkCallback(networkCallback);
			cm.bindProcessToNetwork(null);
			networkCallback=null;
		}
		if(netId!=-1)
		{
			((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).removeNetwork(netId);
			netId=-1;
		}
	}

	private ConnectivityManager connectivity()
	{
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
