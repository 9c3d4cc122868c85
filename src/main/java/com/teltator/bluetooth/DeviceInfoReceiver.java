/*
 * Reacts to the device-info broadcast. When the broadcast's chip number differs from the one the
 * hub holds, or the hub holds none, it stores the new info in the hub and, on BLE links, enables
 * notifications on every listed characteristic.
 */
package com.teltator.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

class DeviceInfoReceiver extends BroadcastReceiver {
    final BluetoothHub owner;

    DeviceInfoReceiver(BluetoothHub bluetoothHub) {
        owner = bluetoothHub;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("SYRETIX_DEVICE_INFO")) {
            // Repeated broadcasts for the same chip are ignored, so the notifications are enabled
            // only once per device; the hub resets deviceInfo on disconnection so the next device
            // passes this check.
            if (owner.deviceInfo == null || !((String) owner.deviceInfo.get("chipNum")).equals(((HashMap) intent.getSerializableExtra("SYRETIX_DEVICE_INFO")).get("chipNum"))) {
                owner.deviceInfo = (HashMap) intent.getSerializableExtra("SYRETIX_DEVICE_INFO");
                if (owner.bluetoothManager.getIsBle()) {
                    owner.updateCharacteristicNotifications(true);
                }
            }
        }
    }
}
