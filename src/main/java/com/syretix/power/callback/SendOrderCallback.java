package com.syretix.power.callback;

import java.util.HashMap;

/**
 * Receives every command SyretixPowerControl builds: raw bytes for update chunks and custom
 * frames, maps otherwise.
 */
public interface SendOrderCallback {
    /**
     * 发送字节数组
     */
    void onSendOrder(String action, byte[] bytes);

    /**
     * 发送数据
     */
    void onSendOrder(String action, HashMap data);

}
