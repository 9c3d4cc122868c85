/*
 * Turns device commands into calls on the SendOrderCallback given at construction, each with an
 * action name plus either a HashMap of integer fields or a raw byte array. Most methods only fill
 * the map. setFrequency, setClock and setTime first derive a channel number or weekday bitmask,
 * and setA2dpAddress builds a fixed 20-byte frame. deviceUpdate hands the stream to a
 * DeviceUpdateTask thread, which calls sendChunk for each piece and sendCrc once at the end.
 */
package com.syretix.power.cwpower;

import com.dradevan.core.util.WeekdayMask;
import com.syretix.power.callback.DeviceUpdateCallback;
import com.syretix.power.callback.SendOrderCallback;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 *进行数据的发送，对应callback的接口
 */
@SuppressWarnings({"DefaultFileTemplate", "unused"})
public class SyretixPowerControl {
    // Every method calls this without a null check, so the constructor must receive a non-null
    // callback.
    private SendOrderCallback callback;

    public SyretixPowerControl(SendOrderCallback callback) {
        this.callback = callback;
    }

    /**
     * @param rValue red 红色指示灯
     * @param gValue green 绿色指示灯
     * @param bValue blue 蓝色指示灯
     * @param wValue white 白色指示灯
     */
    public void ledColorSet(final int rValue, final int gValue, final int bValue, final int wValue) {
        HashMap data = new HashMap();
        data.put("R", rValue);
        data.put("G", gValue);
        data.put("B", bValue);
        data.put("W", wValue);
        callback.onSendOrder("colorLight", data);
    }

    /**
     * 设置场景
     *
     * @param id 场景序号
     * @param type 写入 "type" 字段的值
     * @param trans 写入 "trans" 字段的值
     */
    public void setScene(final int id, final int type, final int trans) {
        // The scene number goes under "index", the same key used by selectSong and the alarm
        // orders.
        HashMap data = new HashMap();
        data.put("index", id);
        data.put("type", type);
        data.put("trans", trans);
        callback.onSendOrder("setScene", data);
    }

    /**
     * @param vol 音量
     */
    public void soundVolume(final int vol) {
        HashMap data = new HashMap();
        data.put("vol", vol);
        callback.onSendOrder("setVol", data);
    }

    /**
     * 获取工作状态
     */
    public void getState() {
        // An empty map means the order carries no parameters; the same holds for the other
        // parameterless getters and switches.
        HashMap data = new HashMap();
        callback.onSendOrder("getState", data);
    }

    /**
     * 切换到Fm
     */
    public void switch_Fm() {
        HashMap data = new HashMap();
        callback.onSendOrder("intoFM", data);
    }

    /**
     * 切换到music
     */
    public void switch_Music() {
        HashMap data = new HashMap();
        callback.onSendOrder("intoMUSIC", data);
    }

    /**
     * 切换到Aux
     */
    public void switch_Aux() {
        HashMap data = new HashMap();
        callback.onSendOrder("intoAUX", data);
    }

    /**
     * 播放下一首fm
     */
    public void radioNext() {
        HashMap data = new HashMap();
        callback.onSendOrder("next", data);
    }

    /***
     * 播放上一首fm
     */
    public void radioLast() {
        HashMap data = new HashMap();
        callback.onSendOrder("prev", data);
    }

    /**
     * 播放下一首music
     */
    public void musicNext() {
        // Sends the same "next" action as radioNext, so the order itself names no FM or music
        // mode.
        HashMap data = new HashMap();
        callback.onSendOrder("next", data);
    }

    /**
     * 播放上一首music
     */
    public void musicLast() {
        HashMap data = new HashMap();
        callback.onSendOrder("prev", data);
    }

    /**
     * @param value 播放开关
     */
    public void musicIsPlay(final int value) {
        HashMap data = new HashMap();
        data.put("switch", value);
        callback.onSendOrder("play", data);
    }

    /**
     * 查询当前界面列表音乐
     */
    public void getPageMusicList() {
        HashMap data = new HashMap();
        callback.onSendOrder("getSongList", data);
    }

    /**
     * @param index 通过列表获得的列表index
     */
    public void setMusicListIndex(final int index) {
        HashMap data = new HashMap();
        data.put("index", index);
        callback.onSendOrder("selectSong", data);
    }

    /**
     * 设置频率
     */
    public void setFrequency(Double frequency) {
        int channel;
        // The channel is the integer part followed by the first decimal digit, left-padded to four
        // digits. For example, 101.7 gives "1017", and 87.5 gives "875", then "0875", then 875.
        // Below 10.0 one pad still leaves three digits, and substring(0, 4) throws
        // StringIndexOutOfBoundsException.
        String frequencyStr = frequency.toString().substring(0, frequency.toString().indexOf("."));
        frequencyStr += frequency.toString().substring(frequency.toString().indexOf(".") + 1, frequency.toString().indexOf(".") + 2);
        if (frequencyStr.length() < 4) {
            frequencyStr = '0' + frequencyStr;
        }
        channel = Integer.parseInt(frequencyStr.substring(0, 4));
        HashMap data = new HashMap();
        data.put("channel", channel);
        callback.onSendOrder("setChannel", data);
    }

    /**
     * fm的自动扫描
     */
    public void fmSearch() {
        HashMap data = new HashMap();
        callback.onSendOrder("search", data);
    }

    /**
     * 获得闹钟的列表
     */
    public void getClockList() {
        HashMap data = new HashMap();
        callback.onSendOrder("getInfo", data);
    }

    /**
     * 设置时间
     *
     * @param yearValue
     * @param monthValue
     * @param dayValue
     * @param hourValue
     * @param minuteValue
     * @param secondValue
     * @param weekdayValue 星期的序号，0-6
     */
    public void setTime(final Integer yearValue, final Integer monthValue, final Integer dayValue, final Integer hourValue, final Integer minuteValue, final Integer secondValue, final Integer weekdayValue) {
        // weekdayValue selects one bit, 0 giving 64 and 6 giving 1. A value outside 0-6 throws
        // ArrayIndexOutOfBoundsException, and null throws NullPointerException on unboxing.
        int[] weekBits = new int[7];
        weekBits[weekdayValue] = 1;
        int weekday = weekBits[0] << 6
                | weekBits[1] << 5
                | weekBits[2] << 4
                | weekBits[3] << 3
                | weekBits[4] << 2
                | weekBits[5] << 1
                | weekBits[6] << 0;
        HashMap data = new HashMap();
        data.put("year", yearValue);
        data.put("mouth", monthValue);
        data.put("day", dayValue);
        data.put("hour", hourValue);
        data.put("minute", minuteValue);
        data.put("second", secondValue);
        data.put("weekday", weekday);
        callback.onSendOrder("setTime", data);
    }

    /**
     * 设置闹钟
     *
     * @param indexValue   设置闹钟的序号
     * @param switchValue  开启闹钟
     * @param hourValue    设置小时
     * @param minuteValue  设置分钟
     * @param weekdayValues 设置闹钟的星期
     * @param taskValue    执行的工作场景
     * @param scenesValue  工作场景的参数
     * @param frequency    FM频率的设置
     */
    public void setClock(final Integer indexValue, final Integer switchValue, final Integer hourValue, final Integer minuteValue, final List weekdayValues, final Integer taskValue, final Integer scenesValue, Double frequency) {
        // frequency is required, since null throws NullPointerException. The channel is derived as in
        // setFrequency, e.g. 101.7 gives 1017.
        int channel;
        int weekday;
        // Multiple days can be set here, unlike setTime; the first list entry becomes bit 6.
        weekday = WeekdayMask.toBitmask(weekdayValues);
        String frequencyStr = frequency.toString().substring(0, frequency.toString().indexOf("."));
        frequencyStr += frequency.toString().substring(frequency.toString().indexOf(".") + 1, frequency.toString().indexOf(".") + 2);
        if (frequencyStr.length() < 4) {
            frequencyStr = '0' + frequencyStr;
        }
        // The length check turns a short result into channel 0 instead of throwing; e.g. 9.5 gives
        // "095" and then 0.
        channel = Integer.parseInt(frequencyStr.length() < 4 ? "0" : frequencyStr.substring(0, 4));
        HashMap data = new HashMap();
        data.put("index", indexValue);
        data.put("open", switchValue);
        data.put("hour", hourValue);
        data.put("minute", minuteValue);
        data.put("repeat", weekday);
        data.put("task", taskValue);
        data.put("scenes", scenesValue);
        data.put("channel", channel);
        callback.onSendOrder("setAlarm", data);
    }

    /**
     * 删除闹钟
     *
     * @param value 闹钟序号
     */
    public void deleteClock(final int value) {
        HashMap data = new HashMap();
        data.put("index", value);
        callback.onSendOrder("delAlarm", data);
    }

    /**
     * 获取设备信息
     */
    public void getEquipmentInfo() {
        HashMap data = new HashMap();
        callback.onSendOrder("getVersion", data);
    }

    // deviceUpdate does not send this order, so the "start" order with its policy is left to the
    // caller.
    public void otaStart(int policy) {
        HashMap data = new HashMap();
        data.put("policy", policy);
        callback.onSendOrder("start", data);
    }

    // The digest is read as base-16, e.g. "1A2B" gives 6699. Values above 7FFFFFFF and a null
    // digest throw NumberFormatException on the update thread, so no "finish" order is sent.
    final void sendCrc(String digest) {
        int digestInt = Integer.parseInt(digest, 16);
        HashMap data = new HashMap();
        data.put("CRC", digestInt);

        callback.onSendOrder("finish", data);
    }

    // Runs on the update thread and sleeps before each send, at least 20 ms in fast mode and 40 ms
    // otherwise. For example, a delay of 10 becomes 20 in fast mode, while 100 is used as is. An
    // interrupted sleep is only printed, and the chunk is still sent.
    final void sendChunk(byte[] chunk, boolean fast, int delayTime) {
        try {
            if (fast) {
                Thread.sleep(delayTime < 20 ? 20 : delayTime);
            } else {
                Thread.sleep(delayTime < 40 ? 40 : delayTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onSendOrder("sendData", chunk);

    }

    /**
     * 设置音乐的来源
     *
     * @param value 音乐来源
     */
    public void setMusicSource(final int value) {
        HashMap data = new HashMap();
        data.put("device", value);
        callback.onSendOrder("source", data);
    }

    /**
     * 设置播放音乐的模式
     *
     * @param value 播放模式
     */
    public void setPlayMusicModel(final int value) {
        HashMap data = new HashMap();
        data.put("mode", value);
        callback.onSendOrder("playMode", data);
    }

    /**
     * 设置LB模式
     *
     * @param value 开关
     */
    public void setMusicLBopen(final int value) {
        HashMap data = new HashMap();
        data.put("LBopen", value);
        callback.onSendOrder("LBState", data);
    }

    /**
     * 设置晃动开始工作
     *
     * @param value 开关
     */
    public void setShake(final int value) {
        HashMap data = new HashMap();
        // The shake switch is sent as the "task" action under the key "switch", which setEqType
        // also uses for its value.
        data.put("switch", value);
        callback.onSendOrder("task", data);
    }

    /**
     * 音乐 模式的设置
     *
     * @param value 音效类型
     */
    public void setEqType(final int value) {
        HashMap data = new HashMap();
        data.put("switch", value);
        callback.onSendOrder("setEQ", data);

    }

    /**
     * 获取当前的音效
     */
    public void getEqType() {
        HashMap data = new HashMap();
        callback.onSendOrder("geteq", data);
    }

    /**
     * 设置自定义音效，八个频段的值
     */
    public void CustomEqType(int one, int two, int three, int four, int five, int six, int seven, int eight) {
        // The eight band values go under fixed keys, in argument order from EQone to EQeight.
        HashMap data = new HashMap();
        data.put("EQone", one);
        data.put("EQtwo", two);
        data.put("EQthree", three);
        data.put("EQfour", four);
        data.put("EQfive", five);
        data.put("EQsix", six);
        data.put("EQseven", seven);
        data.put("EQeight", eight);
        callback.onSendOrder("setUserEQ", data);
    }

    /**
     * A2DP连接的绑定
     *
     * @param enable boolean
     * @param mac    string 设备的mac地址
     */
    public void setA2dpAddress(boolean enable, String mac) {
        // Frame layout: bytes 0x01 and 0x04, then the enable flag, then the address bytes from
        // index 3. For example, "12:34:56:78:9A:BC" fills indices 3-8 and leaves 9-19 zero. Each
        // part is parsed as hex, and a non-hex part throws NumberFormatException.
        byte[] data = new byte[20];
        data[0] = 0x01;
        data[1] = 0x04;
        data[2] = enable ? (byte) 1 : (byte) 0;
        String[] macByte = mac.split(":");
        for (int i = 0; i < macByte.length; i++) {
            data[i + 3] = (byte) Integer.parseInt(macByte[i], 16);
        }
        customMethod("A2DPInfo", data);
    }

    /**
     * @param action action为字符串，根据不同的情况进行返回数据
     */
    public void customMethod(String action, byte[] data) {
        // The bytes are passed on unchanged under the given action, without any frame header being
        // added.
        callback.onSendOrder(action, data);
    }

    /**
     * 设备更新，在新线程中分包发送
     *
     * @param stream
     * @param delayTime
     * @param fast
     * @param digest    十六进制的CRC字符串
     * @param callback
     */
    public void deviceUpdate(InputStream stream, int delayTime, boolean fast, String digest,DeviceUpdateCallback callback) {
        // Each call starts its own thread and returns at once. The DeviceUpdateCallback therefore
        // runs on that thread, not on the caller's.
        Thread deviceTask = new Thread(new DeviceUpdateTask(this, stream, fast, delayTime,callback,digest));
        deviceTask.start();
    }

}
