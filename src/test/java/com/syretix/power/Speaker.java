/*
 * Stands in for both ends of a connection. As the BlueToothCallback handed to
 * CwBluetoothPower.init, it records events and notices. Through Robolectric's Bluetooth shadows it
 * also acts as the speaker, exposing a GATT service with write, notify and version
 * characteristics, plus an RFCOMM socket. Tests connect with connectBle or connectSpp, push frames
 * with notify or sendSpp, and read results back with written, readSpp, extra and await. Callbacks
 * and broadcasts can arrive after the call that caused them, so await and extra poll with short
 * sleeps instead of checking once.
 */
package com.syretix.power;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syretix.power.callback.BlueToothCallback;
import com.syretix.power.cwpower.CwBluetoothPower;
import com.syretix.power.cwpower.SyretixPowerControl;

import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper. It is the app (a BlueToothCallback that records what it is told, after
 * CwBluetoothPower.init) and the speaker, played through Robolectric's Bluetooth shadows with
 * bytes the tests make.
 */
class Speaker implements BlueToothCallback {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Short 16-bit UUIDs expanded with the Bluetooth base UUID; 1101 is the standard Serial Port
     * Profile.
     */
    static final UUID SERVICE = uuid("ff10"), WRITE = uuid("ff11"), NOTIFY = uuid("ff12"),
            VERSION = uuid("ff13"), SPP = uuid("1101");
    /**
     * Copy-on-write lists let callbacks add entries while a polling test iterates over them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<HashMap> notices = new CopyOnWriteArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice(MAC);
    final CwBluetoothPower power = CwBluetoothPower.getInstance();
    final SyretixPowerControl control;
    final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGatt gatt;
    BluetoothSocket socket;
    Set bonded;

    Speaker() {
        shadowOf(device).setName("Speaker");
        // The control is fetched only after init has been given this callback.
        power.init(app, this, 1000);
        control = power.getPowerControl();
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : new UUID[]{NOTIFY, VERSION}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            // Each notifying characteristic gets a 2902 client configuration descriptor, where
            // enabling notifications is recorded and later read back by the tests.
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
    }

    /**
     * For example, "ff10" becomes 0000ff10-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** A 20-byte frame that starts with the given bytes. */
    static byte[] frame(int... bytes) {
        // Unset bytes stay zero, and more than 20 inputs overflow the array; each int is cast, so
        // 0xAA is stored as the byte -86.
        byte[] frame = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    Speaker connectBle() {
        power.getDevicePowerControl().connect(device);
        // Takes the first GATT the shadow recorded for this device; the service is discoverable
        // only from this point on.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Robolectric's GATT reports STATE_CONNECTED, and answers a later disconnect(), only after connect().
        gatt.connect();
        return this;
    }

    Speaker connectSpp() throws IOException {
        // Marking the device classic sends the connection down the SPP route, which ends in the
        // "discovered" event awaited below.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        power.getDevicePowerControl().connect(device);
        await("discovered");
        // Created after discovery; tests feed its input stream and read from its output stream.
        socket = device.createRfcommSocketToServiceRecord(SPP);
        return this;
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** The speaker notifies a frame on a characteristic. */
    void notify(UUID uuid, byte[] frame) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(frame);
        // Calls the app's GATT callback directly on the test thread, so the callback has run
        // before notify returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    byte[] written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Null when nothing has been written; otherwise a copy that later writes cannot change.
        return bytes == null ? null : bytes.clone();
    }

    void sendSpp(byte[] frame) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(spp(frame));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    byte[] readSpp(int length) throws IOException {
        byte[] bytes = new byte[length];
        // Blocks until length bytes arrive; if the stream ends first, readFully throws
        // EOFException.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    static byte[] spp(byte[] frame) {
        // copyOf zero-pads the 3-byte "SYX" header to the full length, then the frame fills in
        // from offset 3, so a 20-byte frame gives a 23-byte packet.
        byte[] packet = Arrays.copyOf("SYX".getBytes(), 3 + frame.length);
        System.arraycopy(frame, 0, packet, 3, frame.length);
        return packet;
    }

    void await(String event) {
        // Up to 500 tries 10 ms apart, about five seconds; the failure message lists the events
        // that did arrive.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            sleep();
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /** The extra of the latest broadcast with this action, as CommandDispatcher keys it; null if none came. */
    Object extra(String action) {
        for (int i = 0; i < 100; i++) {
            // Idling the main looper first runs anything posted to it, so broadcasts queued there
            // are counted.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Searches newest first, so the latest broadcast with this action wins; null comes
            // back after about one second of tries.
            for (int j = sent.size() - 1; j >= 0; j--) {
                if (action.equals(sent.get(j).getAction())) {
                    return sent.get(j).getExtras().get(action);
                }
            }
            sleep();
        }
        return null;
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBluetoothSppBondedDevices(Set devices) {
        // Stores the set as given; a later callback replaces it.
        bonded = devices;
    }

    @Override
    public void onBluetoothScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        events.add("scan " + device.getAddress() + " " + rssi + " " + Arrays.toString(scanRecord));
    }

    @Override
    public void onBluetoothConnection(String mac, String name) {
        events.add("connection " + mac + " " + name);
    }

    @Override
    public void onStartService() {
        events.add("start");
    }

    @Override
    public void onBluetoothDisconnection(String mac) {
        events.add("disconnection " + mac);
    }

    @Override
    public void onCustomNotice(HashMap data) {
        // Every custom notice is kept in arrival order, since tests compare the whole list.
        notices.add(data);
    }

    @Override
    public void onServicesDiscovered() {
        // connectSpp waits for exactly this string.
        events.add("discovered");
    }

    @Override
    public void onBluetoothConnect(BluetoothDevice device) {
        events.add("current " + device.getAddress());
    }
}
