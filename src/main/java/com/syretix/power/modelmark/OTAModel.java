package com.syretix.power.modelmark;

/**
 * OTA模块广播标识符定义
 * 
 * 
 */
public class OTAModel {
	/**
	 * OTA开始
	 */
	public final static String OTA_START = "OTA_START";
	/**
	 * OTA完成
	 */
	public final static String OTA_END = "OTA_END";
}
