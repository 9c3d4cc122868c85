package com.syretix.power.modelmark;

/**
 * Aux模块广播标识符定义
 * 
 */
public class AuxModel {
	/**
	 * 音量
	 */
	public final static String AUX_VOLUME = "AUX_VOLUME";
	/**
	 * 辅助模块 开
	 */
	public static final String AUX_MODEL_STATE = "AUX_MODEL_STATE";
}
