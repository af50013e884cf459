package ru.fensalin.caliber;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by every screen for BluetoothAdapter.ACTION_STATE_CHANGED and "Thread ended": when the
 * link ends, or Bluetooth is switched off during a Bluetooth session, it takes the user back to the
 * launcher, which shows why.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private final Activity activity;

    public BluetoothBroadcastReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("Thread ended".equals(action)) {
            Util.closeAllActivities(activity, "Связь потеряна", intent.getStringExtra("Result"));
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF
                && !((CaliberApplication) activity.getApplication()).isWifiConnection()) {
            Util.closeAllActivities(activity, "Связь потеряна", "Bluetooth выключен");
        }
    }
}
