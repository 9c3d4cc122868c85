/*
 * Holds one shared Bluetooth link at a time. It is either a BLE GATT connection or a classic SPP
 * socket read on its own thread. config must run first, because it sets the adapter, the
 * main-looper handler and the callback that every other method uses. Scans are timed by posting
 * stopScan on that handler. connect picks SPP or GATT from the device type, and write then sends
 * over whichever link is open. The SPP thread and the GATT callbacks both update device, gatt and
 * socket, which is why those fields are volatile.
 */
package com.syretix.bluetooth.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.dradevan.core.util.BluetoothUuid;
import com.syretix.bluetooth.callback.OnBluetoothCallback;
import com.teltator.logging.PowerLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth connection under BluetoothHub and DevicePowerControl: BLE scan, GATT, and classic
 * SPP over an RFCOMM socket. Every event goes to the OnBluetoothCallback given to config.
 */
@SuppressLint("MissingPermission")
public class SyretixBluetoothManager {
    /**
     * The Serial Port Profile id 1101 in the base UUID. createRfcommSocketToServiceRecord looks up
     * this service on the remote device.
     */
    private static final UUID SPP_UUID = UUID.fromString(BluetoothUuid.shortUuidPrefix + "1101" + BluetoothUuid.baseUuidSuffix);
    // ProtocolRegistry.parseNotification takes this characteristic for an SPP packet.
    private static final UUID SPP_CHARACTER = new UUID(0, 0);
    /**
     * The Client Characteristic Configuration descriptor (2902). Writing it switches notifications
     * on or off at the remote end.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString(BluetoothUuid.shortUuidPrefix + "2902" + BluetoothUuid.baseUuidSuffix);
    /**
     * Lazily created and shared by all callers, with creation guarded by the synchronized
     * getInstance.
     */
    private static SyretixBluetoothManager instance;

    private Context context;
    private OnBluetoothCallback callback;
    private BluetoothAdapter adapter;
    private Handler handler;
    private int scanTime;
    /**
     * Set only once a link is actually up and cleared on disconnect, so getCurrentConnect reports
     * nothing while connecting.
     */
    private volatile BluetoothDevice device;
    /**
     * Non-null from connect until STATE_DISCONNECTED. It is already set while the link is still
     * connecting.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Stored before the blocking connect, so disConnect can close a socket that has not finished
     * connecting yet.
     */
    private volatile BluetoothSocket socket;
    private Thread sppThread;

    public static synchronized SyretixBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SyretixBluetoothManager();
        }
        return instance;
    }

    /**
     * @param scanTime how long, in ms, the first scan started by init runs
     */
    public void config(Context context, OnBluetoothCallback callback, int scanTime) {
        this.context = context;
        this.callback = callback;
        this.scanTime = scanTime;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The handler is bound to the main looper, so the scan timeout always runs there whatever
        // thread started the scan.
        handler = new Handler(context.getMainLooper());
        callback.onStartService();
    }

    public void init() {
        startScan(scanTime);
    }

    /**
     * Kept as one field because stopLeScan must receive the same object that startLeScan got. A
     * fresh callback would leave the scan running.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            callback.onBluetoothScanDevice(device, rssi, scanRecord);
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void startScan(long time) {
        // Restarting replaces any pending timeout. For example, startScan(5000) followed by
        // startScan(500) one second later stops at 1.5 s, not at 5 s.
        handler.removeCallbacks(scanTimeout);
        adapter.startLeScan(scanCallback);
        handler.postDelayed(scanTimeout, time);
    }

    public void stopScan() {
        // Removing the timeout means an early stop leaves no stale stop queued to end a later
        // scan.
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(scanCallback);
    }

    public void connect(final BluetoothDevice device) {
        // Any running scan stops before connecting.
        stopScan();
        // Only classic-only devices use SPP. LE, dual-mode and unknown types all go through GATT
        // with autoConnect off.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            // Opening and reading the socket both block, so they run on their own thread rather
            // than the caller's.
            sppThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runSpp(device);
                }
            });
            sppThread.start();
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Runs on the SPP thread, so every callback here is made from that thread and not the main
     * one.
     */
    private void runSpp(BluetoothDevice device) {
        try {
            BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = opened;
            // Throws if disConnect closes the socket first. The catch below then ends the session.
            opened.connect();
            this.device = device;
            callback.onBluetoothConnection(device.getAddress(), device.getName());
            // SPP has no service discovery, so discovery is reported right after the connection to
            // match the GATT sequence.
            callback.onServicesDiscovered();
            InputStream input = opened.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                // The buffer is reused for every read, so only the len bytes just read are copied
                // out. A read of 7 bytes delivers a 7-byte array.
                callback.onBluetoothAvailable(SPP_UUID, SPP_CHARACTER, Arrays.copyOf(buffer, len));
            }
        } catch (IOException e) {
            PowerLog.error("SPP connection ended: " + e);
        }
        // Reached both at end of stream and after an IOException, so the disconnection is always
        // reported once the session ends.
        closeSocket();
        this.device = null;
        // Uses the parameter rather than the field, which was just cleared.
        callback.onBluetoothDisconnection(device.getAddress());
    }

    private void closeSocket() {
        // The field is taken and cleared first, so write and disConnect see no socket at once and
        // a second call closes nothing.
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                PowerLog.error("SPP close failed: " + e);
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // On connect, the device is recorded and reported, and then discovery starts. Its
            // result arrives later in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                device = g.getDevice();
                callback.onBluetoothConnection(device.getAddress(), device.getName());
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // gatt and device are cleared before the callback, so getIsBle is already false
                // inside onBluetoothDisconnection. Connecting and disconnecting states are
                // ignored.
                g.close();
                gatt = null;
                device = null;
                callback.onBluetoothDisconnection(g.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            callback.onBluetoothAvailable(c.getService().getUuid(), c.getUuid(), c.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Read results take the same path as notifications, so reading a characteristic is
            // parsed just like a notified frame.
            callback.onBluetoothAvailable(c.getService().getUuid(), c.getUuid(), c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            callback.onSyreTixCharacteristicWrite(c.getUuid(), c.getService().getUuid());
        }
    };

    /**
     * A GATT disconnect is asynchronous, so the fields clear and the event fires only when
     * STATE_DISCONNECTED arrives. For SPP, closing the socket makes the blocked read fail, and
     * runSpp then reports the disconnection.
     */
    public void disConnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
        if (socket != null) {
            closeSocket();
            // Also ends a read that the closed socket does not wake.
            sppThread.interrupt();
        }
    }

    /**
     * True from connect onward on a GATT link, even before it is up. False for SPP and when there
     * is no link.
     */
    public boolean getIsBle() {
        return gatt != null;
    }

    /**
     * Without a connected device there is no callback at all.
     */
    public void getCurrentConnect() {
        if (device != null) {
            callback.onBluetoothConnect(device);
        }
    }

    public void getBluetoothSppBondedDevices() {
        callback.onBluetoothSppBondedDevices(adapter.getBondedDevices());
    }

    public List<BluetoothGattService> getServices() {
        // Null when there is no GATT link.
        return gatt == null ? null : gatt.getServices();
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        // Null when there is no GATT link, or when the service or characteristic is missing.
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    public void readValue(BluetoothGattCharacteristic characteristic) {
        if (gatt != null && characteristic != null) {
            // Asynchronous. The value comes back through onCharacteristicRead and
            // onBluetoothAvailable.
            gatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) {
            return;
        }
        // The first step only enables local delivery. The descriptor write is what asks the remote
        // to send notifications, and it is skipped when the characteristic has no 2902 descriptor.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Over SPP the packet is the title's bytes followed by data; over GATT data is written to the
     * characteristic. Without a connection nothing is written.
     */
    public void write(UUID service, UUID character, byte[] data, String sppTitle) {
        BluetoothSocket current = socket;
        // An open SPP socket takes precedence, and the service and characteristic are then
        // ignored. sppTitle must be non-null in this case.
        if (current != null) {
            byte[] title = sppTitle.getBytes();
            // Copying the title into a longer array pads it with zeros that data then overwrites.
            // For example, a 3-byte title and a 20-byte frame give a 23-byte packet.
            byte[] packet = Arrays.copyOf(title, title.length + data.length);
            System.arraycopy(data, 0, packet, title.length, data.length);
            try {
                OutputStream output = current.getOutputStream();
                output.write(packet);
                output.flush();
            } catch (IOException e) {
                // A failed write is only logged. The caller gets no result.
                PowerLog.error("SPP write failed: " + e);
            }
            return;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(service, character);
        // On GATT, a missing characteristic means the data is silently dropped.
        if (characteristic != null) {
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void onDestroy() {
        // Stops the scan and drops the link. Over GATT, the disconnection is still reported later
        // through the callback.
        stopScan();
        disConnect();
    }
}
