/*
 * Declares the Bluetooth device operations (connection, scanning, bonded SPP devices,
 * characteristic reads) that DevicePowerControl provides.
 */
package com.syretix.power.cwpower;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceOps {
    void connect(BluetoothDevice device);

    void disConnect();

    void startScan(long time);

    void stopScan();

    boolean getIsBle();

    void getCurrentConnect();

    void getBluetoothSppBondedDevices();

    void readCharacteristic(String serviceUuid, String characteristicUuid);
}
