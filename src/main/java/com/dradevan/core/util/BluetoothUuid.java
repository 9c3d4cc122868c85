/*
 * Holds the two string pieces that surround a four-hex-digit short UUID to form a full 128-bit
 * Bluetooth UUID.
 */
package com.dradevan.core.util;

/**
 * 蓝牙规范文档的uuid
 */
public class BluetoothUuid {
    //UUID标准里固定的BASE UUID是00000000-0000-1000-8000-00805F9B34FB
    //0000xxxx-0000-1000-8000-00805f9b34fb,所有的16bit UUID都在这里面
    public static final String shortUuidPrefix = "0000";
    public static final String baseUuidSuffix = "-0000-1000-8000-00805f9b34fb";
}
