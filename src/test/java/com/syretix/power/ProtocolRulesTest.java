/*
 * Checks the byte layouts and decoding rules of the power control against a simulated speaker.
 * Each test connects over BLE or SPP, then either drives SyretixPowerControl or feeds
 * notifications in. It then inspects the bytes last written to the GATT, or the broadcasts and
 * notices the app side received. Every test builds its own Speaker, whose constructor calls init
 * again on the shared CwBluetoothPower, and tearDown destroys the shared manager after each test.
 */
package com.syretix.power;

import static com.syretix.power.Speaker.NOTIFY;
import static com.syretix.power.Speaker.VERSION;
import static com.syretix.power.Speaker.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.syretix.bluetooth.impl.SyretixBluetoothManager;
import com.syretix.power.cwpower.SyretixPowerControl;
import com.syretix.power.modelmark.MusicModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/** The rules the jobs rest on, related cases grouped. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private final Speaker s = new Speaker();
    /**
     * Read after the Speaker field is built, so init has already run by the time the control is
     * fetched; field initializers run in this order.
     */
    private final SyretixPowerControl control = s.control;

    @After
    public void tearDown() {
        // The manager is reached through getInstance, so it outlives this test instance;
        // destroying it here leaves the next test to start from its own connect.
        SyretixBluetoothManager.getInstance().onDestroy();
    }

    @Test
    public void timeCarriesOneWeekdayBitAndAlarmsARepeatMask() {
        s.connectBle();
        control.setTime(2026, 1, 4, 0, 0, 0, 0);
        // Byte 9 holds one weekday bit counted down from 0x40: weekday 0 gives 0x40, and weekday 6
        // gives 0x01.
        assertEquals(0x40, s.written()[9]);
        control.setTime(2026, 1, 10, 0, 0, 0, 6);
        assertEquals(0x01, s.written()[9]);
        // A weekday past 6 has no bit, and the test expects the lookup to fail with an index
        // error.
        try {
            control.setTime(2026, 1, 11, 0, 0, 0, 7);
            fail("weekday 7 accepted");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // Only entries equal to 1 set their bit.
        control.setClock(1, 1, 7, 30, Arrays.asList(0, 1, 0, 0, 0, 0, 2), 0, 0, 98.5);
        // In the alarm frame the mask sits at byte 6 in the same order: only index 1 is 1, so the
        // result is 0x20, and the 2 at index 6 adds nothing.
        assertEquals(0x20, s.written()[6]);
    }

    @Test
    public void channelsKeepOneDecimalAndArePaddedToFourDigits() {
        s.connectBle();
        control.setFrequency(87.5);
        // 87.5 becomes 875, sent high byte first as 0x03 0x6B.
        assertArrayEquals(frame(5, 2, 0x03, 0x6B), s.written());
        control.setFrequency(98.25);
        // 98.25 keeps one decimal as 982, which is 0x03D6, so the second decimal is dropped, not
        // rounded up to 983.
        assertArrayEquals(frame(5, 2, 0x03, 0xD6), s.written());
        control.setClock(1, 1, 7, 30, Arrays.asList(0, 0, 0, 0, 0, 0, 0), 0, 0, 87.5);
        // The alarm frame carries the same two-byte channel at bytes 9 and 10.
        assertArrayEquals(new byte[]{0x03, 0x6B}, Arrays.copyOfRange(s.written(), 9, 11));
    }

    @Test
    public void a2dpBindingIsItsOwnFrameWithTheMacOctets() {
        s.connectBle();
        control.setA2dpAddress(true, "AA:BB:CC:DD:EE:0F");
        // Byte 2 is 1 to bind and 0 to unbind; the six hex pairs of the address follow in order.
        assertArrayEquals(frame(1, 4, 1, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F), s.written());
        control.setA2dpAddress(false, "01:02:03:04:05:06");
        assertArrayEquals(frame(1, 4, 0, 1, 2, 3, 4, 5, 6), s.written());
    }

    /**
     * Builds a name chunk: first byte 4, then command, charset code and the more flag, with the
     * data copied from offset 4; data longer than 16 bytes overruns the 20-byte frame.
     */
    private static byte[] nameFrame(int command, int code, int more, byte[] data) {
        byte[] frame = frame(4, command, code, more);
        System.arraycopy(data, 0, frame, 4, data.length);
        return frame;
    }

    @Test
    public void nameChunksAreGatheredUntilTheLastAndDecodedByTheirCode() throws Exception {
        s.connectBle();
        String title = "蓝牙音箱正在播放第一首新歌曲名字";
        // Sixteen characters take 32 bytes in GBK, exactly two 16-byte chunks.
        byte[] gbk = title.getBytes("GBK");
        s.notify(NOTIFY, nameFrame(0x15, 2, 1, Arrays.copyOfRange(gbk, 0, 16)));
        // With the more flag at 1 the first chunk is only held, so no name broadcast has been sent
        // yet.
        assertNull(s.extra(MusicModel.MUSIC_NAME));
        s.notify(NOTIFY, nameFrame(0x15, 2, 0, Arrays.copyOfRange(gbk, 16, 32)));
        assertEquals(title, s.extra(MusicModel.MUSIC_NAME));

        // Code 1 decodes as UTF-16LE; "Playlist" is 16 bytes, so it fits one chunk with the more
        // flag at 0.
        s.notify(NOTIFY, nameFrame(0x16, 1, 0, "Playlist".getBytes("UTF-16LE")));
        assertEquals("Playlist", s.extra(MusicModel.MUSIC_LIST_NAME));

        // Code 3 is neither charset: the name is dropped and the buffer emptied.
        s.notify(NOTIFY, nameFrame(0x15, 3, 0, "ABCDEFGHIJKLMNOP".getBytes()));
        assertEquals(title, s.extra(MusicModel.MUSIC_NAME));
        // This list name decodes on its own, with no bytes left over from the dropped chunk.
        s.notify(NOTIFY, nameFrame(0x16, 2, 0, "0123456789abcdef".getBytes()));
        assertEquals("0123456789abcdef", s.extra(MusicModel.MUSIC_LIST_NAME));
        // None of these name frames is reported as a custom notice.
        assertTrue(s.notices.isEmpty());
    }

    /**
     * Value of the characteristic's 2902 configuration descriptor; null means nothing has written
     * it.
     */
    private byte[] clientConfig(UUID characteristic) {
        return s.characteristic(characteristic).getDescriptor(Speaker.uuid("2902")).getValue();
    }

    @Test
    public void versionNotifiesFromDiscoveryTheOthersFromTheDeviceInfoBroadcast() {
        s.connectBle();
        // Discovery alone enables notifications on VERSION only.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig(VERSION));
        assertNull(clientConfig(NOTIFY));

        s.notify(VERSION, frame(9, 0x11, 2, 0x12, 0x34, 1, 5));
        // The device info frame is acted on through a broadcast, so the main looper must run
        // before NOTIFY is enabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig(NOTIFY));
    }

    @Test
    public void framesMatchOnlyOnTheirCharacteristicOrWithTheirHeader() throws Exception {
        s.connectBle();
        // First byte 3 with command 0x11 on VERSION is not taken as version info, so it reaches
        // onCustomNotice as an empty map.
        s.notify(VERSION, frame(3, 0x11, 9));
        assertEquals(Arrays.asList(new HashMap()), s.notices);
        // Ends the BLE link before the same singleton is reused for SPP.
        s.power.getDevicePowerControl().disConnect();

        // Cleared so connectSpp waits for a fresh "discovered" event rather than finding the one
        // left from the BLE session.
        s.events.clear();
        s.connectSpp();
        byte[] packet = Speaker.spp(frame(3, 0x11, 9));
        // Overwrites the first header byte, so the packet no longer starts with the SPP header.
        packet[0] = 'X';
        OutputStream speaker = shadowOf(s.socket).getInputStreamFeeder();
        speaker.write(packet);
        speaker.flush();
        // Up to 500 waits of 10 ms, about five seconds, for the reader to deliver the second
        // notice.
        for (int i = 0; i < 500 && s.notices.size() < 2; i++) {
            Speaker.sleep();
        }
        assertEquals(Arrays.asList(new HashMap(), new HashMap()), s.notices);
    }
}
