package com.syretix.power.modelmark;

/**
 * 主界面模块广播标识符定义
 *
 */
public class MainModel {
	/**
	 * 同步
	 */
	public final static String SYNC_FINISH = "SYNC_FINISH";
	/**
	 * 切换当前页面
	 */
	public final static String CURRENT_STATE = "CURRENT_STATE";
}
