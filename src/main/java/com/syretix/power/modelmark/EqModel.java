package com.syretix.power.modelmark;

/**
 * EQ模块广播标识符定义
 *
 */
public class EqModel {
	/**
	 * EQ状态
	 */
	public final static String EQ_MODEL_TYPE = "EQ_MODEL_TYPE";
	/**
	 * EQ自定义类型
	 */
	public final static String EQ_CUSTOM_TYPE = "EQ_CUSTOM_TYPE";
}
