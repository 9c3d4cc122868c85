package com.syretix.power.modelmark;

/**
 * 电池模块广播标识符定义
 * 
 *
 */
public class BatteryModel {
	/**
	 * 电池连接
	 */
	public final static String BATTERY_CONTENT = "BATTERY_CONTENT";
}
