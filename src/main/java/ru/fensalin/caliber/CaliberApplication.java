/*
 * Holds the app-wide choice of device: either a Bluetooth device or a Wi-Fi connection identified
 * only by a name, with setDevice and setWifiDevice each clearing the other mode's state.
 * getDeviceName returns the stored name or falls back to one built from the device.
 */
package ru.fensalin.caliber;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

// Класс для переменных, действующий на все приложение
public class CaliberApplication extends Application {

    private BluetoothDevice device; //поле для хранения выбранного Bluetooth-устройства на уровне приложения
    private boolean wifiConnection;
    private String deviceName;

    public void setDevice(BluetoothDevice device) {
        this.device = device;
        this.wifiConnection = false;
        this.deviceName = formatBluetoothName(device);
    }

    public void setWifiDevice(String deviceName) {
        this.device = null;
        this.wifiConnection = true;
        this.deviceName = deviceName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isWifiConnection() {
        return wifiConnection;
    }

    public String getDeviceName() {
        // An empty Wi-Fi name falls back to formatting device, which setWifiDevice left null,
        // giving "КМАЗС".
        if (deviceName != null && deviceName.length() > 0) {
            return deviceName;
        }
        return formatBluetoothName(device);
    }

    private String formatBluetoothName(BluetoothDevice device) {
        if(device != null && device.getName() != null){
            try {
                // The second space-separated word must be an integer: "X 7" gives "КМАЗС №007",
                // while "X" (no second word) or "X abc" throws and returns the raw name.
                int id = Integer.parseInt(device.getName().split(" ")[1]);
                return "КМАЗС №" + String.format("%03d", id);
            } catch (Exception e){
                return device.getName();
            }
        }
        return "КМАЗС";
    }

}
