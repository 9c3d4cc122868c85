/*
 * Adapts SyretixBluetoothManager to BluetoothDeviceOps. CwBluetoothPower creates it lazily from
 * the hub's manager. Every method but readCharacteristic is a one-line delegation;
 * readCharacteristic parses two UUID strings, looks up the characteristic and asks the manager to
 * read it.
 */
package com.syretix.power.cwpower;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.syretix.bluetooth.impl.SyretixBluetoothManager;

import java.util.UUID;

/**
 * Forwards each call to SyretixBluetoothManager without checks, so the manager must be non-null.
 */
public class DevicePowerControl implements BluetoothDeviceOps {
    private SyretixBluetoothManager manager;


    public DevicePowerControl(SyretixBluetoothManager manager){
        this.manager = manager;
    }
    @Override
    public void connect(BluetoothDevice device){
        manager.connect(device);
    }

    @Override
    public void disConnect(){
        manager.disConnect();
    }

    @Override
    public void startScan(long time){
        manager.startScan(time);
    }

    @Override
    public void stopScan(){
        manager.stopScan();
    }

    @Override
    public boolean getIsBle(){
        return manager.getIsBle();
    }

    @Override
    public void getCurrentConnect(){
        manager.getCurrentConnect();
    }

    @Override
    public void getBluetoothSppBondedDevices(){
        manager.getBluetoothSppBondedDevices();
    }

    @Override
    public void readCharacteristic(String serviceUuid, String characteristicUuid){
        // UUID.fromString throws IllegalArgumentException on a malformed string before the manager
        // is reached. Full strings can be built from BluetoothUuid, e.g. "0000" + "ffe0" +
        // baseUuidSuffix.
        BluetoothGattCharacteristic characteristic = manager.getCharacteristic(
                UUID.fromString(serviceUuid),
                UUID.fromString(characteristicUuid)
        );
        manager.readValue(characteristic);
    }
}
