/*
 * Connects the Bluetooth manager to the app's callback, so that neither side has to handle raw
 * characteristic bytes. A JSON protocol description is loaded into a ProtocolRegistry. Incoming
 * characteristic data is turned into named results for a CommandDispatcher, and named commands
 * from the power control are turned into packets that are written back through the manager.
 * Connection and scan events reach the callback unchanged. Notifications are switched on in two
 * stages: after service discovery only the version characteristic is enabled, and once a
 * device-info broadcast arrives every characteristic the registry lists is enabled. init must run
 * before any other method, and release undoes what init registered.
 */
package com.teltator.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.bluetooth.protocol.command.CommandDispatcher;
import com.syretix.bluetooth.callback.OnBluetoothCallback;
import com.syretix.bluetooth.impl.SyretixBluetoothManager;
import com.syretix.power.callback.BlueToothCallback;
import com.syretix.power.callback.SendOrderCallback;
import com.syretix.power.cwpower.SyretixPowerControl;
import com.syretix.power.model.BWCom;
import com.syretix.power.model.BWNotify;
import com.dradevan.core.util.BluetoothUuid;
import com.dradevan.core.util.StringCodec;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothHub implements OnBluetoothCallback, SendOrderCallback {

    /**
     * Package-private, like deviceInfo, so DeviceInfoReceiver can reach it; it is null until init
     * runs.
     */
    SyretixBluetoothManager bluetoothManager;
    private Context context;
    private ProtocolRegistry registry;
    private CommandDispatcher dispatcher;
    private SyretixPowerControl powerControl;
    private BlueToothCallback callback;
    /**
     * Last device-info map taken from a broadcast; null means none has arrived since the last
     * disconnection, so the receiver treats the next one as new.
     */
    HashMap deviceInfo;
    /**
     * Built with this hub as owner at construction, registered in init and unregistered in
     * release; unregistering a receiver that was never registered throws, so release needs a prior
     * init.
     */
    public final BroadcastReceiver deviceInfoReceiver = new DeviceInfoReceiver(this);


    /**
     * The registry is filled and the receiver registered before the manager is configured with
     * this hub as its callback, so data arriving after that point can already be parsed; scanTime
     * goes to the manager unchanged.
     */
    public void init(Context context, BlueToothCallback callback, int scanTime) {
        this.callback = callback;
        registry = new ProtocolRegistry();
        // The raw resource is looked up by name at run time, and a missing one gives identifier 0,
        // which makes openRawResource throw.
        InputStream input = context.getResources().openRawResource(context.getResources().getIdentifier("json_inclo", "raw", context.getPackageName()));
        String json = StringCodec.readText(input);
        registry.loadJson(json);
        dispatcher = new CommandDispatcher(context, callback);
        powerControl = new SyretixPowerControl(this);
        this.context = context;

        context.registerReceiver(deviceInfoReceiver, createIntentFilter());

        bluetoothManager = SyretixBluetoothManager.getInstance();
        bluetoothManager.config(context, this, scanTime);
    }


    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SYRETIX_DEVICE_INFO");
        return filter;
    }

    public SyretixPowerControl getPowerControl() {
        return powerControl;
    }

    public SyretixBluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    @Override
    public void onStartService() {
        // The manager is initialised before the app is told, so the callback sees a ready manager.
        bluetoothManager.init();


        Log.i("TAG", "Power蓝牙初始化完成1" + callback);
        if (callback != null) {
            Log.i("TAG", "Power蓝牙初始化完成2");
            callback.onStartService();
        }
    }

    /**
     * 通知事件接收回调
     */
    @Override
    public void onBluetoothAvailable(UUID serviceUUID, UUID characterUUID, byte[] data) {
        // UUIDs are passed as strings because the registry matches them by substring; when no
        // notification matches, the dispatcher receives an empty map.
        HashMap response = registry.parseNotification(serviceUUID.toString(), characterUUID.toString(), data);
        dispatcher.dispatch(response);
    }

    @Override
    public void onBluetoothConnection(String name, String address) {
        if (callback != null) {
            callback.onBluetoothConnection(name, address);
        }
    }

    @Override
    public void onBluetoothDisconnection(String address) {
        // The next connection's device info turns its notifications on again.
        deviceInfo = null;
        if (callback != null) {
            callback.onBluetoothDisconnection(address);
        }
    }

    @SuppressLint("NewApi")
    public void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (callback != null) {
            callback.onBluetoothScanDevice(device, rssi, scanRecord);
        }
    }

    @Override
    public void onBluetoothConnect(BluetoothDevice device) {
        if (callback != null) {
            callback.onBluetoothConnect(device);
        }
    }

    @Override
    public void onBluetoothSppBondedDevices(Set devices) {
        if (callback != null) {
            callback.onBluetoothSppBondedDevices(devices);
        }
    }

    @Override
    public void onSyreTixCharacteristicWrite(UUID characterUUID, UUID serviceUUID) {
    }

    @Override
    public void onServicesDiscovered() {
        if (callback != null) {
            // Only BLE links get notifications here, and only for the version characteristic; the
            // rest wait for the device-info broadcast. With no callback set, nothing is enabled at
            // all.
            if (bluetoothManager.getIsBle()) {
                updateCharacteristicNotifications(false);
            }
            callback.onServicesDiscovered();
        }
    }

    /**
     * With allListed true, every characteristic whose short UUID the registry knows is enabled;
     * with false, only a characteristic whose UUID contains the "version" notify's character is
     * enabled, so that notify must be in the registry.
     */
    void updateCharacteristicNotifications(boolean allListed) {
        if (bluetoothManager.getServices() != null) {
            for (Object service : bluetoothManager.getServices()) {
                BluetoothGattService gattService = (BluetoothGattService) service;
                for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                    if (allListed) {
                        if (registry.hasCharacter(c.getUuid().toString())) {
                            bluetoothManager.setCharacteristicNotification(c, true);
                        }
                    } else {
                        if (c.getUuid().toString().indexOf(registry.getNotify("version").getLocation().getCharacter().toLowerCase()) >= 0) {
                            bluetoothManager.setCharacteristicNotification(c, true);
                            // break leaves only the inner loop, so at most one characteristic per
                            // service is enabled; a character "FFF1" is lowercased to "fff1" and
                            // matches "0000fff1-0000-1000-8000-00805f9b34fb".
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSendOrder(String methodName, HashMap args) {
        // An unknown methodName yields an empty map, which sendPacket then drops.
        sendPacket(registry.buildCommandPayload(methodName, args));
    }

    @Override
    public void onSendOrder(String methodName, byte[] customValue) {
        // The custom bytes become the command's value and are sent with the command's stored
        // service, characteristic and header.
        sendPacket(registry.setCommandValue(methodName, customValue));
    }

    private void sendPacket(HashMap response) {
        // A found command always yields four entries, so a smaller map means the lookup failed and
        // nothing is written.
        if (response.size() >= 4) {
            String serviceUUID = String.valueOf(response.get("serviceuuid"));
            String characterUUID = String.valueOf(response.get("uuid"));
            String spptitle = String.valueOf(response.get("spptitle"));
            // Short service and characteristic UUIDs are widened to full UUIDs by wrapping them in
            // the prefix and suffix constants.
            bluetoothManager.write(UUID.fromString(BluetoothUuid.shortUuidPrefix + serviceUUID + BluetoothUuid.baseUuidSuffix), UUID.fromString(BluetoothUuid.shortUuidPrefix + characterUUID + BluetoothUuid.baseUuidSuffix), (byte[]) response.get("data"), spptitle);
        }
    }

    public void addCommand(BWCom com) {
        registry.addCommand(com);
    }

    public void addNotify(BWNotify not) {
        registry.addNotify(not);

        // The characteristic is resolved through the manager from the notify's short UUIDs, and
        // notification on it is enabled at once; the registry's short-UUID set used by
        // hasCharacter is not extended.
        BluetoothGattCharacteristic characteristic = bluetoothManager.getCharacteristic(
                UUID.fromString(BluetoothUuid.shortUuidPrefix + not.getLocation().getService() + BluetoothUuid.baseUuidSuffix),
                UUID.fromString(BluetoothUuid.shortUuidPrefix + not.getLocation().getCharacter() + BluetoothUuid.baseUuidSuffix)
        );

        bluetoothManager.setCharacteristicNotification(characteristic, true);
    }

    public void release() {
        // Unregisters the receiver before destroying the manager; call once for each init.
        context.unregisterReceiver(deviceInfoReceiver);
        bluetoothManager.onDestroy();
    }
}
