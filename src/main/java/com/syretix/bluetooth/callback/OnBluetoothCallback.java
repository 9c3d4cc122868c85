/*
 * Events the Bluetooth layer reports: the service starting, scan results, link changes, service
 * discovery, incoming bytes and write completions. onBluetoothAvailable carries notifications,
 * characteristic reads and SPP reads alike.
 */
package com.syretix.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.UUID;

/**
 * Events of SyretixBluetoothManager, received by BluetoothHub.
 */
public interface OnBluetoothCallback {
    void onStartService();

    /**
     * The service UUID comes first here. For SPP, the manager passes its own fixed SPP UUID pair.
     */
    void onBluetoothAvailable(UUID serviceUUID, UUID characterUUID, byte[] data);

    void onBluetoothConnection(String address, String name);

    void onBluetoothDisconnection(String address);

    void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onBluetoothConnect(BluetoothDevice device);

    void onBluetoothSppBondedDevices(Set devices);

    /**
     * The argument order is the reverse of onBluetoothAvailable: characteristic first, then
     * service.
     */
    void onSyreTixCharacteristicWrite(UUID characterUUID, UUID serviceUUID);

    void onServicesDiscovered();
}
