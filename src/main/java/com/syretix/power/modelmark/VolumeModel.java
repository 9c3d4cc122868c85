package com.syretix.power.modelmark;

/**
 * 音量模块广播标识符定义
 * 
 * 
 */
public class VolumeModel {
	/**
	 * 音量
	 */
	public final static String VOLUME_LEVE = "VOLUME_LEVE";
}
