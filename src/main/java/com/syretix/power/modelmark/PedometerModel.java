/*
 * One constant, the pedometer broadcast key, whose value differs from its field name.
 */
package com.syretix.power.modelmark;

/**
 * 计步模块广播标识符定义
 * 
 * 
 */
public class PedometerModel {
	public final static String PEDOMETER_CONTENT = "PEDOMETER_STEPCONTENT";
}
