package com.syretix.power.modelmark;

/**
 * 心跳模块广播标识符定义
 * 
 * 
 */
public class HeartbeatModel {
	/**
	 * 心跳广播
	 */
	public final static String HEARTBEAT_CONTENT = "HEARTBEAT_HBCONTENT";
}
