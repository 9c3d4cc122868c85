/*
 * Sends an update stream from a background thread. It reads the whole stream, splits it into
 * 20-byte chunks in fast mode or 50-byte chunks otherwise, and sends each through
 * SyretixPowerControl.sendChunk. Progress is reported only when the rounded percent changes. Slow
 * mode then waits 10 seconds before sendCrc.
 */
package com.syretix.power.cwpower;

import com.dradevan.core.util.ByteUtil;
import com.syretix.power.callback.DeviceUpdateCallback;

import java.io.InputStream;
import java.util.List;

class DeviceUpdateTask implements Runnable {
    final SyretixPowerControl control;
    private final boolean fast;
    private final InputStream stream;
    private final int delayMs;
    private final String crc;

    private final DeviceUpdateCallback callback;

    DeviceUpdateTask(SyretixPowerControl control, InputStream stream,boolean fast, int delayMs,DeviceUpdateCallback updateCallback,String crc) {
        this.control = control;
        this.stream = stream;
        this.fast = fast;
        this.delayMs = delayMs;
        callback = updateCallback;
        this.crc = crc;
    }

    @Override
    public void run() {
        // readBytes returns null on an IOException, and splitBytes then throws
        // NullPointerException, ending the thread before any chunk is sent. An empty stream sends
        // no chunks but still sends the CRC.
        List list = ByteUtil.splitBytes(ByteUtil.readBytes(stream), fast ? 20 : 50);
        int count = 1;
        int percent = 0;
        double chunkCount = list.size();

        for (Object item: list) {
            control.sendChunk((byte[]) item, fast, delayMs);
            // count is 1-based, so the last chunk reports 100; three chunks report 33, 67 and 100.
            int currentPercent = (int) Math.round(count / chunkCount * 100.0);
            if (percent != currentPercent) {
                percent = currentPercent;
                callback.onProgress(percent);
            }
            count++;
        }
        if (!fast){
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        control.sendCrc(crc);

    }
}
