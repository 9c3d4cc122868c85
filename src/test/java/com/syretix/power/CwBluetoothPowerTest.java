/*
 * Each test covers one job, going through a fresh Speaker built with the test instance, whose
 * control and device controls are used exactly as an app would. Results are checked through the
 * recorded event strings, the bytes written or read, the broadcast extras and the custom notices.
 * The Bluetooth manager is a singleton that outlives each test instance, so tearDown ends its scan
 * and link before the next test runs.
 */
package com.syretix.power;

import static com.syretix.power.Speaker.MAC;
import static com.syretix.power.Speaker.NOTIFY;
import static com.syretix.power.Speaker.SERVICE;
import static com.syretix.power.Speaker.VERSION;
import static com.syretix.power.Speaker.frame;
import static com.syretix.power.Speaker.spp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dradevan.core.util.BluetoothUuid;
import com.dradevan.core.util.ByteUtil;
import com.dradevan.core.util.StringCodec;
import com.google.gson.Gson;
import com.syretix.bluetooth.impl.SyretixBluetoothManager;
import com.syretix.power.cwpower.DevicePowerControl;
import com.syretix.power.cwpower.SyretixPowerControl;
import com.syretix.power.model.BWCom;
import com.syretix.power.model.BWNotify;
import com.syretix.power.modelmark.AlarmModel;
import com.syretix.power.modelmark.AuxModel;
import com.syretix.power.modelmark.BatteryModel;
import com.syretix.power.modelmark.EqModel;
import com.syretix.power.modelmark.FmModel;
import com.syretix.power.modelmark.HeartbeatModel;
import com.syretix.power.modelmark.MainModel;
import com.syretix.power.modelmark.MusicModel;
import com.syretix.power.modelmark.OTAModel;
import com.syretix.power.modelmark.PedometerModel;
import com.syretix.power.modelmark.VersionModel;
import com.syretix.power.modelmark.VolumeModel;
import com.teltator.logging.PowerLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** One test a job, through CwBluetoothPower as an app joins it. */
@RunWith(RobolectricTestRunner.class)
public class CwBluetoothPowerTest {
    /**
     * JUnit creates a new instance for every test, so each test starts from its own Speaker.
     */
    private final Speaker s = new Speaker();
    private final SyretixPowerControl control = s.control;
    private final DevicePowerControl devices = s.power.getDevicePowerControl();

    @After
    public void tearDown() {
        // Without this, a link or scan from one test would still be live on the shared manager in
        // the next test.
        SyretixBluetoothManager.getInstance().onDestroy();
    }

    /**
     * Builds a HashMap from alternating keys and values. map("a", 1) gives {a=1}, and an odd
     * argument count throws ArrayIndexOutOfBoundsException. Comparing through HashMap equals means
     * entry order never matters.
     */
    static HashMap map(Object... keysAndValues) {
        HashMap map = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Returns the most recent event and throws when no event has been recorded.
     */
    private String last() {
        return s.events.get(s.events.size() - 1);
    }

    @Test
    public void initStartsTheServiceAndTheFirstScan() {
        // After init, the only event is the service start, and exactly one LE scan is registered.
        assertEquals(Collections.singletonList("start"), s.events);
        assertEquals(1, shadowOf(s.adapter).getLeScanCallbacks().size());
    }

    @Test
    public void findsDevicesByScanForATimeAndBonded() {
        shadowOf(s.adapter).getSingleLeScanCallback().onLeScan(s.device, -60, new byte[]{2, 1, 6});
        assertEquals("scan " + MAC + " -60 [2, 1, 6]", last());
        // After 1000 ms of main-looper time, the first scan's timeout has run and its callback is
        // unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(s.adapter).getLeScanCallbacks().isEmpty());

        devices.startScan(500);
        assertEquals(1, shadowOf(s.adapter).getLeScanCallbacks().size());
        // stopScan removes the scan immediately instead of waiting out the 500 ms.
        devices.stopScan();
        assertTrue(shadowOf(s.adapter).getLeScanCallbacks().isEmpty());

        shadowOf(s.adapter).setBondedDevices(Collections.singleton(s.device));
        devices.getBluetoothSppBondedDevices();
        assertEquals(Collections.singleton(s.device), s.bonded);
    }

    @Test
    public void connectsAndDisconnectsOverGatt() {
        s.connectBle();
        assertEquals(Arrays.asList("start", "connection " + MAC + " Speaker", "discovered"), s.events);
        assertTrue(devices.getIsBle());
        devices.getCurrentConnect();
        assertEquals("current " + MAC, last());

        devices.disConnect();
        assertEquals("disconnection " + MAC, last());
        assertTrue(shadowOf(s.gatt).isClosed());
        assertFalse(devices.getIsBle());
        devices.getCurrentConnect();
        // With no link, getCurrentConnect reports nothing, so the disconnection is still the last
        // event.
        assertEquals("disconnection " + MAC, last());
    }

    @Test
    public void connectsOverSppWithTheHeaderBothWays() throws Exception {
        s.connectSpp();
        assertEquals(Arrays.asList("start", "connection " + MAC + " Speaker", "discovered"), s.events);
        assertFalse(devices.getIsBle());
        control.soundVolume(7);
        // The frame comes back as 23 bytes. The firmware test's last 5-byte chunk comes back as 8,
        // so the SPP header adds 3 bytes on top of the 20-byte frame.
        assertArrayEquals(spp(frame(3, 1, 7)), s.readSpp(23));
        s.sendSpp(frame(3, 0x11, 9));
        assertEquals(9, s.extra(VolumeModel.VOLUME_LEVE));
        devices.getCurrentConnect();
        assertEquals("current " + MAC, last());

        devices.disConnect();
        // The SPP disconnection is reported from the reader thread once its read ends, so the test
        // waits for it rather than checking at once.
        s.await("disconnection " + MAC);
    }

    /**
     * Runs the command and compares the latest write against the expected bytes, built into a
     * frame.
     */
    private void assertSent(Runnable command, int... expected) {
        command.run();
        assertArrayEquals(frame(expected), s.written());
    }

    @Test
    public void sendsEveryControlCommandAsItsFrame() {
        s.connectBle();
        assertSent(() -> control.ledColorSet(1, 2, 3, 4), 2, 1, 1, 2, 3, 4);
        assertSent(() -> control.setScene(5, 6, 7), 2, 2, 5, 6, 7);
        assertSent(() -> control.soundVolume(12), 3, 1, 12);
        assertSent(control::getState, 1, 1);
        assertSent(control::switch_Fm, 5, 1);
        assertSent(control::switch_Music, 4, 1);
        assertSent(control::switch_Aux, 6, 1);
        assertSent(control::radioNext, 4, 2);
        assertSent(control::musicLast, 4, 3);
        assertSent(() -> control.musicIsPlay(1), 4, 4, 1);
        assertSent(control::getPageMusicList, 4, 5);
        assertSent(() -> control.setMusicListIndex(9), 4, 6, 9);
        // 107.5 is sent as 1075, big-endian 0x04 0x33.
        assertSent(() -> control.setFrequency(107.5), 5, 2, 0x04, 0x33);
        assertSent(control::fmSearch, 5, 3);
        assertSent(control::getClockList, 7, 1);
        // The year 2026 goes out as the two bytes 0x07 0xEA.
        assertSent(() -> control.setTime(2026, 12, 16, 8, 30, 15, 2), 1, 3, 0x07, 0xEA, 12, 16, 8, 30, 15, 0x10);
        // The seven repeat days become bits 6 down to 0, so 1,0,0,0,0,0,1 gives 0x41. The channel
        // 98.5 is sent as 985, that is 0x03 0xD9.
        assertSent(() -> control.setClock(1, 1, 7, 30, Arrays.asList(1, 0, 0, 0, 0, 0, 1), 2, 3, 98.5),
                7, 2, 1, 1, 7, 30, 0x41, 2, 3, 0x03, 0xD9);
        assertSent(() -> control.deleteClock(2), 7, 3, 2);
        assertSent(control::getEquipmentInfo, 9, 1);
        assertSent(() -> control.otaStart(1), 8, 1, 1);
        assertSent(() -> control.setMusicSource(2), 4, 7, 2);
        assertSent(() -> control.setPlayMusicModel(3), 4, 8, 3);
        assertSent(() -> control.setMusicLBopen(1), 4, 9, 1);
        assertSent(() -> control.setShake(1), 1, 2, 1);
        assertSent(() -> control.setEqType(4), 10, 1, 4);
        assertSent(control::getEqType, 10, 2);
        // The negative band -8 is sent as its two's-complement byte 0xF8.
        assertSent(() -> control.CustomEqType(1, 2, 3, 4, 5, 6, 7, -8), 10, 3, 1, 2, 3, 4, 5, 6, 7, 0xF8);
        // A known custom name sends the given bytes unchanged.
        assertSent(() -> control.customMethod("A2DPInfo", frame(1, 4, 0)), 1, 4, 0);
    }

    @Test
    public void updatesFirmwareInChunksWithProgressThenTheCrc() throws Exception {
        s.connectSpp();
        // A 45-byte image splits into 20-byte chunks of 20, 20 and 5. Each chunk is written with
        // the SPP header, and the CRC command follows.
        byte[] image = new byte[45];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The progress callback may be called from a thread other than the test's, so the list
        // takes concurrent appends.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        control.deviceUpdate(new ByteArrayInputStream(image), 0, true, "1a2b", progress::add);

        assertArrayEquals(spp(Arrays.copyOfRange(image, 0, 20)), s.readSpp(23));
        assertArrayEquals(spp(Arrays.copyOfRange(image, 20, 40)), s.readSpp(23));
        assertArrayEquals(spp(Arrays.copyOfRange(image, 40, 45)), s.readSpp(8));
        // The CRC hex "1a2b" goes out as the two bytes 0x1a 0x2b after command 8, 2.
        assertArrayEquals(spp(frame(8, 2, 0x1a, 0x2b)), s.readSpp(23));
        // Progress counts chunks, not bytes. One, two and three of three chunks give 33, 67 and
        // 100, with 66.7 rounded up.
        assertEquals(Arrays.asList(33, 67, 100), progress);
    }

    private void assertBroadcast(UUID characteristic, byte[] frame, String action, Object expected) {
        s.notify(characteristic, frame);
        // The action name is the assertion message, so a failure names the broadcast that was
        // wrong.
        assertEquals(action, expected, s.extra(action));
    }

    @Test
    public void turnsEveryNotificationIntoItsBroadcastAndAnUnknownOneIntoACustomNotice() {
        s.connectBle();
        assertBroadcast(NOTIFY, frame(4, 0x11, 2), MusicModel.MUSIC_SOURCE_OPEN, 2);
        assertBroadcast(NOTIFY, frame(4, 0x12, 3), MusicModel.MUSIC_SOURCE_CLOSE, 3);
        assertBroadcast(NOTIFY, frame(4, 0x13, 1), MusicModel.MUSIC_SOURCE_STATE, 1);
        // Two-byte fields are big-endian and broadcast as strings. For example, 0,5 gives "5" and
        // 1,44 gives "300".
        assertBroadcast(NOTIFY, frame(4, 0x14, 0, 5, 0, 20, 0, 90, 1, 44, 1), MusicModel.MUSIC_CONTENT,
                map("music_index", "5", "music_count", "20", "music_time", "90", "music_count_time", "300",
                        "music_isopen", "1"));
        assertBroadcast(NOTIFY, frame(4, 0x17, 1), MusicModel.MUSIC_LOCAL_CONTROL, 1);
        assertBroadcast(NOTIFY, frame(4, 0x18, 1), MusicModel.MUSIC_MODEL_STATE, 1);
        assertBroadcast(NOTIFY, frame(6, 0x11, 1), AuxModel.AUX_MODEL_STATE, 1);
        assertBroadcast(NOTIFY, frame(6, 0x12, 25), AuxModel.AUX_VOLUME, 25);
        assertBroadcast(NOTIFY, frame(3, 0x11, 9), VolumeModel.VOLUME_LEVE, 9);
        // The FM and alarm channels get a decimal point before their last digit.
        assertBroadcast(NOTIFY, frame(5, 0x11, 3, 20, 0x04, 0x33), FmModel.FM_CONTENT,
                map("currentChannel", "3", "totalChannel", "20", "channelRate", "107.5"));
        assertBroadcast(NOTIFY, frame(5, 0x12, 1), FmModel.FM_SEARCH_STATE, 1);
        // Repeat bits 6 to 0 become seven entries, the top bit is ignored.
        assertBroadcast(NOTIFY, frame(7, 0x11, 1, 1, 7, 30, 0xC1, 2, 3, 0x03, 0xD9), AlarmModel.ALARM_CONTENT,
                map("index", 1, "isopen", 1, "hour", "7", "minute", "30", "repeat", Arrays.asList(1, 0, 0, 0, 0, 0, 1),
                        "task", "2", "scenes", "3", "channel", "98.5"));
        assertBroadcast(NOTIFY, frame(7, 0x12, 1), AlarmModel.ALARM_STATE, 1);
        assertBroadcast(NOTIFY, frame(8, 0x11, 1), OTAModel.OTA_START, 1);
        assertBroadcast(NOTIFY, frame(8, 0x12, 1), OTAModel.OTA_END, 1);
        // Bytes become two-digit hex strings. 2 gives "02", and 0x12 0x34 together give "1234".
        assertBroadcast(VERSION, frame(9, 0x11, 2, 0x12, 0x34, 1, 5), VersionModel.DEVICE_INFO,
                map("com", "02", "chipNum", "1234", "main", "01", "sub", "05"));
        assertBroadcast(NOTIFY, frame(1, 0x11, 2), MainModel.CURRENT_STATE, 2);
        // A frame with no payload is still broadcast, carrying 0.
        assertBroadcast(NOTIFY, frame(1, 0x12), MainModel.SYNC_FINISH, 0);
        // 0x01 0x2C gives a time of 300.
        assertBroadcast(NOTIFY, frame(1, 0x13, 80, 0x01, 0x2C), BatteryModel.BATTERY_CONTENT,
                map("value", "80", "time", "300"));
        assertBroadcast(NOTIFY, frame(10, 0x11, 3), EqModel.EQ_MODEL_TYPE, 3);
        // Custom EQ bands are signed.
        assertBroadcast(NOTIFY, frame(10, 0x12, 1, 2, 3, 4, 5, 6, 7, 0xFE), EqModel.EQ_CUSTOM_TYPE,
                map("EQone", 1, "EQtwo", 2, "EQthree", 3, "EQfour", 4, "EQfive", 5, "EQsix", 6, "EQseven", 7,
                        "EQeight", -2));
        // The four-byte totals 0x00002710 and 0x00001B58 give "10000" and "7000".
        assertBroadcast(NOTIFY, frame(11, 0x11, 5, 70, 100, 0, 0, 0x27, 0x10, 0, 0, 0x1B, 0x58),
                PedometerModel.PEDOMETER_CONTENT, map("speed", "5", "stepLength", "70", "cadence", "100",
                        "totalStep", "10000", "totalDistance", "7000"));
        assertBroadcast(NOTIFY, frame(12, 0x11, 72), HeartbeatModel.HEARTBEAT_CONTENT, 72);
        assertTrue(s.notices.isEmpty());

        // A frame that matches no definition produces exactly one empty custom notice and no
        // broadcast.
        s.notify(NOTIFY, frame(0x33, 0x33));
        assertEquals(Collections.singletonList(new HashMap()), s.notices);
    }

    @Test
    public void readsACharacteristicBackLikeANotification() {
        s.connectBle();
        s.characteristic(VERSION).setValue(frame(9, 0x11, 2, 0x12, 0x34, 1, 5));
        // The value set on the speaker's characteristic is read back and parsed like a notified
        // version frame.
        devices.readCharacteristic(SERVICE.toString(), VERSION.toString());
        assertEquals("1234", ((HashMap) s.extra(VersionModel.DEVICE_INFO)).get("chipNum"));
    }

    @Test
    public void extendsTheProtocolAtRunTime() {
        Gson gson = new Gson();
        // Gson's default parsing accepts these single-quoted strings and unquoted names.
        String location = "location: {SSPhead: 'SYX', service: 'ff10', character: ";
        BWCom ping = gson.fromJson("{name: 'ping', " + location + "'ff11'}}", BWCom.class);
        BWNotify pong = gson.fromJson("{name: 'pong', " + location + "'ff12'}, content: ["
                + "{key: 'ident', val: 13, rang: {loc: 0, len: 1}}, {key: 'ident', val: 17, rang: {loc: 1, len: 1}},"
                + "{key: 'level', rang: {loc: 2, len: 1}}]}", BWNotify.class);
        // Notify definitions can be added before connecting.
        s.power.addNotify(pong);
        s.connectBle();

        byte[] before = s.written();
        control.customMethod("ping", new byte[]{13, 1, 5});
        // customMethod with a name nobody has registered writes nothing, so the last write is
        // unchanged.
        assertArrayEquals(before, s.written());
        s.power.addWrite(ping);
        control.customMethod("ping", new byte[]{13, 1, 5});
        // Once ping is registered, the payload goes out exactly as given.
        assertArrayEquals(new byte[]{13, 1, 5}, s.written());

        s.notify(NOTIFY, frame(13, 17, 4));
        HashMap notice = s.notices.get(0);
        assertEquals("pong", notice.get("MethodName"));
        // The notice for the added definition names it under "MethodName". Its "Value" map holds
        // raw byte slices keyed by field, so "level" is the single byte 4.
        assertArrayEquals(new byte[]{4}, (byte[]) ((HashMap) notice.get("Value")).get("level"));
    }

    @Test
    public void onDestroyUnregistersStopsScanningAndDisconnects() {
        s.connectBle();
        // This goes through the power facade rather than the manager, so the receivers are
        // unregistered as well as the link being dropped.
        s.power.onDestroy();
        assertEquals("disconnection " + MAC, last());
        assertTrue(shadowOf(s.adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(s.app).getReceiversForIntent(new Intent(VersionModel.DEVICE_INFO)).isEmpty());
    }

    @Test
    public void utilities() {
        assertEquals("\\u00e4\\u4e2d", StringCodec.escapeUnicode("00e44e2d"));
        // Unescaping accepts upper- or lower-case hex and \n. An invalid hex digit such as g
        // throws IllegalArgumentException.
        assertEquals("\u00e4\u4e2d\n", StringCodec.unescapeUnicode("\\u00E4\\u4e2d\\n"));
        try {
            StringCodec.unescapeUnicode("\\u00g4");
            throw new AssertionError("malformed escape accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Leading zeros are dropped, so {0, 0x0f} in radix 16 gives "f".
        assertEquals("f", StringCodec.toRadixString(new byte[]{0, 0x0f}, 16));
        assertEquals("0aff", StringCodec.bytesToHex(new byte[]{0x0a, (byte) 0xff}));
        // Empty input gives null, not "".
        assertNull(StringCodec.bytesToHex(new byte[0]));
        // Case is ignored and a trailing odd nibble is dropped, so "0aFf1" gives two bytes.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, StringCodec.hexToBytes("0aFf1"));
        assertNull(StringCodec.hexToBytes(""));
        // CRLF becomes \n, and the last line also gets a trailing \n.
        assertEquals("a\nb\n", StringCodec.readText(new ByteArrayInputStream("a\r\nb".getBytes())));
        assertEquals(2000, ByteUtil.readBytes(new ByteArrayInputStream(new byte[2000])).length);
        // 45 bytes split by 20 give chunks of 20, 20 and 5. An empty array gives no chunks.
        List chunks = ByteUtil.splitBytes(new byte[45], 20);
        assertEquals(5, ((byte[]) chunks.get(2)).length);
        assertEquals(3, chunks.size());
        assertTrue(ByteUtil.splitBytes(new byte[0], 20).isEmpty());
        assertEquals(SERVICE.toString(), BluetoothUuid.shortUuidPrefix + "ff10" + BluetoothUuid.baseUuidSuffix);
    }

    @Test
    public void powerLogWritesOnlyWhileEnabled() {
        PowerLog.info("on");
        // enabled is static, so the finally block restores it to keep later tests logging.
        PowerLog.enabled = false;
        try {
            PowerLog.error("off");
            PowerLog.infoTagged("tag", "off");
        } finally {
            PowerLog.enabled = true;
        }
        PowerLog.infoWithName("tag", "on");
        // Of the three tagged calls, only the two made while logging was enabled are recorded:
        // info under "power_sdk" and infoWithName under its given tag.
        assertEquals(1, ShadowLog.getLogsForTag("power_sdk").size());
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
    }
}
