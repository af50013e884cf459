package ru.fensalin.caliber;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the launcher's device list, a Bluetooth device or a Wi-Fi access point.
 */
public class DeviceListItem
{
	public enum Kind { BLUETOOTH, WIFI }

	public Kind kind;
	public String title,subtitle;
	public BluetoothDevice bluetoothDevice;
	public boolean ble;
	public String wifiSsid,wifiHost;
	public int wifiPort;

	public static DeviceListItem bluetooth(BluetoothDevice device,String title)
	{
		return bluetooth(device,title,false);
	}

	public static DeviceListItem bluetooth(BluetoothDevice device,String title,boolean ble)
	{
		DeviceListItem item=new DeviceListItem();
		item.kind=Kind.BLUETOOTH;
		item.bluetoothDevice=device;
		item.title=title;
		item.ble=ble;
		item.subtitle=ble?device.getAddress()+"  BLE":device.getAddress();
		return item;
	}

	/** Точка доступа: в списке её SSID, под ним адрес устройства за ней. */
	public static DeviceListItem wifi(String ssid,String host,int port)
	{
		DeviceListItem item=new DeviceListItem();
		item.kind=Kind.WIFI;
		item.title=ssid;
		item.subtitle=host+":"+port;
		item.wifiSsid=ssid;
		item.wifiHost=host;
		item.wifiPort=port;
		return item;
	}

	/** Одна точка доступа (тот же SSID) — одна строка списка. */
	public boolean sameWifiIdentity(DeviceListItem other)
	{
		return other!=null && kind==Kind.WIFI && other.kind==Kind.WIFI && wifiSsid!=null && wifiSsid.equals(other.wifiSsid);
	}
}
