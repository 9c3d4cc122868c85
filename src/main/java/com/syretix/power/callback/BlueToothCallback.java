package com.syretix.power.callback;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Set;

/**
 * Receives Bluetooth events. The instance given to CwBluetoothPower.init is passed on to
 * BluetoothHub.init.
 */
public interface BlueToothCallback {
    /**
     * @param devices 已配对的SPP设备
     */
    void onBluetoothSppBondedDevices(Set devices);

    /**
     * 扫描到设备的数据
     * @param device
     * @param rssi
     * @param scanRecord
     */
    void onBluetoothScanDevice(BluetoothDevice device, int rssi,
                               byte[] scanRecord);

    /**
     * 连接蓝牙
     * @param mac
     * @param name
     */
    void onBluetoothConnection(String mac, String name);

    /**
     * 蓝牙开启服务
     */
    void onStartService();

    /**
     * 蓝牙断开连接
     */
    void onBluetoothDisconnection(String mac);

    /**
     * 数据的回调
     */
    void onCustomNotice(HashMap data);

    /**
     * 服务发现
     */
    void onServicesDiscovered();

    /**
     * 连接蓝牙
     */
    void onBluetoothConnect(BluetoothDevice device);
}
