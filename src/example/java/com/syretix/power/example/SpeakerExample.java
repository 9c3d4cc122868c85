/*
 * Runs the whole SDK once inside Robolectric, acting as both the app and the speaker. The app side
 * registers a receiver for the version and volume broadcasts and starts the SDK. The speaker side
 * then feeds a scan result into the one registered LE scan callback, and onBluetoothScanDevice
 * stores that device in found for connect. Next it hands the created GATT a service and connects
 * it, prints the bytes each control command wrote, and pushes two notifications through the GATT
 * callback. Idling the main looper delivers the resulting broadcasts before onDestroy tears
 * everything down.
 */
package com.syretix.power.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dradevan.core.util.BluetoothUuid;
import com.dradevan.core.util.StringCodec;
import com.syretix.power.callback.BlueToothCallback;
import com.syretix.power.cwpower.CwBluetoothPower;
import com.syretix.power.cwpower.SyretixPowerControl;
import com.syretix.power.modelmark.VersionModel;
import com.syretix.power.modelmark.VolumeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Example of an app using the SDK. Robolectric stands in for Android and its Bluetooth stack, and
 * this class also plays the speaker, a device that is not rebuilt here: it offers the protocol's
 * service, reads back the frames the app wrote, and sends in a version and a volume notification,
 * all as bytes it makes. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerExample implements BlueToothCallback {
    /**
     * Set only by onBluetoothScanDevice, so the fake scan result must be delivered before connect
     * is called with it. A later scan result replaces an earlier one.
     */
    private BluetoothDevice found;

    /**
     * Widens a 16-bit short id into a full 128-bit UUID by placing it between the prefix and the
     * suffix. For example, "ff10" becomes the same full UUID that the test suite checks as its
     * service.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString(BluetoothUuid.shortUuidPrefix + shortUuid + BluetoothUuid.baseUuidSuffix);
    }

    @Test
    public void run() {
        // The app's part: listen for a few broadcasts, start the SDK, connect, send commands.
        Application app = RuntimeEnvironment.getApplication();
        // Only the two actions the speaker triggers at the end are listened for. Any other
        // broadcast from the SDK never reaches this receiver.
        IntentFilter filter = new IntentFilter(VersionModel.DEVICE_INFO);
        filter.addAction(VolumeModel.VOLUME_LEVE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The payload is stored under an extra whose key is the action name itself.
                // Reading it with getExtras().get prints an int volume and a map of version fields
                // alike.
                System.out.println("broadcast " + intent.getAction() + ": " + intent.getExtras().get(intent.getAction()));
            }
        }, filter);
        CwBluetoothPower power = CwBluetoothPower.getInstance();
        // As the test suite's first case shows, init reports onStartService and registers exactly
        // one LE scan. The next step depends on that single registration, because
        // getSingleLeScanCallback needs one callback.
        power.init(app, this, 5000);

        // The speaker advertises.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        // The fake advertisement goes straight into the SDK's scan callback and ends up in
        // onBluetoothScanDevice with rssi -58.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(speaker, -58, new byte[]{2, 1, 6});

        // For a device that is not classic-only, connect stops the scan and calls connectGatt.
        // That call creates the GATT that is fetched next.
        power.getDevicePowerControl().connect(found);

        // The speaker offers its service, and the link comes up.
        BluetoothGatt gatt = shadowOf(found).getBluetoothGatts().get(0);
        // ff11 is the write-only characteristic that commands go to. ff12 and ff13 only notify and
        // carry the volume and version frames below.
        BluetoothGattService service = new BluetoothGattService(uuid("ff10"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ff11"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ff12"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(uuid("ff13"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(version);
        // The service is registered before connect. Connecting triggers discoverServices, and that
        // discovery must already find the service or commands have no characteristic to write to.
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();

        SyretixPowerControl control = power.getPowerControl();
        // getLatestWrittenBytes keeps only the most recent write, so each command's frame is
        // printed straight after the command is sent.
        control.soundVolume(12);
        System.out.println("speaker read setVol:     " + StringCodec.bytesToHex(shadowOf(gatt).getLatestWrittenBytes()));
        // 107.5 goes out as 1075, the two bytes 0x04 0x33, as the test suite's setFrequency case
        // shows.
        control.setFrequency(107.5);
        System.out.println("speaker read setChannel: " + StringCodec.bytesToHex(shadowOf(gatt).getLatestWrittenBytes()));
        control.ledColorSet(255, 128, 0, 0);
        System.out.println("speaker read colorLight: " + StringCodec.bytesToHex(shadowOf(gatt).getLatestWrittenBytes()));

        // The speaker answers with its version and its volume.
        version.setValue(Arrays.copyOf(new byte[]{9, 0x11, 2, 0x12, 0x34, 1, 5}, 20));
        // Arrays.copyOf pads the frame with zeros to 20 bytes. The test suite shows this version
        // frame parsing to com "02", chipNum "1234", main "01" and sub "05".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, version);
        notify.setValue(Arrays.copyOf(new byte[]{3, 0x11, 12}, 20));
        // A volume notification with level 12, broadcast under VOLUME_LEVE.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // The broadcasts wait on the main looper, so without idle the receiver would print nothing
        // before onDestroy.
        shadowOf(Looper.getMainLooper()).idle();

        // Per the test suite, onDestroy unregisters the receivers, stops scanning and disconnects.
        power.onDestroy();
    }

    @Override
    public void onStartService() {
        System.out.println("service started, scanning");
    }

    @Override
    public void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        System.out.println("scan: " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
        // Only the last scan result is kept.
        found = device;
    }

    @Override
    public void onBluetoothConnection(String mac, String name) {
        System.out.println("connected: " + name + " " + mac);
    }

    @Override
    public void onServicesDiscovered() {
        System.out.println("services discovered");
    }

    @Override
    public void onBluetoothDisconnection(String mac) {
        System.out.println("disconnected: " + mac);
    }

    @Override
    public void onCustomNotice(HashMap data) {
        System.out.println("custom notice: " + data);
    }

    /**
     * The example never asks for bonded devices, so this stays empty.
     */
    @Override
    public void onBluetoothSppBondedDevices(Set devices) {
    }

    /**
     * Only called by getCurrentConnect, which the example never calls.
     */
    @Override
    public void onBluetoothConnect(BluetoothDevice device) {
    }
}
