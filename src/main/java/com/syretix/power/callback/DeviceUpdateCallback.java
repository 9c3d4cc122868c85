package com.syretix.power.callback;

/**
 * 设备升级信息的回调
 */
public interface DeviceUpdateCallback {
    /**
     * 设备升级的进度
     *
     * @param percent 百分比进度
     */
    void onProgress(int percent);
}
