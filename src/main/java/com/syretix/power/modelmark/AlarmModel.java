package com.syretix.power.modelmark;

/**
 * 闹钟模块广播标识符定义
 *
 */
public class AlarmModel {
	/**
	 * 闹钟状态
	 */
	public final static String ALARM_STATE = "ALARM_STATE";
	/**
	 * 闹钟连接
	 */
	public final static String ALARM_CONTENT = "ALARM_CONTENT";
}
