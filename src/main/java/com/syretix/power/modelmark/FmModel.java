package com.syretix.power.modelmark;

/**
 * FM模块广播标识符定义
 *
 */
public class FmModel {
	/**
	 * FM连接
	 */
	public final static String FM_CONTENT = "FM_CONTENT";
	/**
	 * FM搜台状态
	 */
	public final static String FM_SEARCH_STATE = "FM_SEARCH_STATE";
}
