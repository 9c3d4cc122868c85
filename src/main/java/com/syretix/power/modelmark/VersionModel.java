package com.syretix.power.modelmark;

/**
 * 版本模块广播标识符定义
 * 
 * 
 */
public class VersionModel {
	/**
	 * 设备信息
	 */
	public final static String DEVICE_INFO = "SYRETIX_DEVICE_INFO";
}
