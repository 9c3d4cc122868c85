package com.syretix.power.modelmark;

/**
 * 音乐模块广播标识符定义
 *
 */
public class MusicModel {
	/**
	 * 音乐控制
	 */
	public static final String MUSIC_LOCAL_CONTROL = "MUSICFRAGMENT_MUSIC_LOCAL_CONTROL";
	/**
	 * 乐曲连接
	 */
	public final static String MUSIC_CONTENT = "MUSICFRAGMENT_MUSIC_CONTENT";
	/**
	 * APP音乐模块播放
	 */
	public final static String MUSIC_SOURCE_OPEN = "MUSICFRAGMENT_MUSIC_SOURCE_OPEN";
	/**
	 * APP音乐模块关闭
	 */
	public final static String MUSIC_SOURCE_CLOSE = "MUSICFRAGMENT_MUSIC_SOURCE_CLOSE";
	/**
	 * APP音乐模块状态
	 */
	public final static String MUSIC_SOURCE_STATE = "MUSICFRAGMENT_MUSIC_SOURCE_STATE";
	/**
	 * 音乐播放的歌名
	 */
	public final static String MUSIC_NAME = "MUSICFRAGMENT_MUSIC_NAME";
	/**
	 * 音乐播放的歌单名
	 */
	public final static String MUSIC_LIST_NAME = "MUSICFRAGMENT_MUSIC_LIST_NAME";
	/**
	 * 音乐模块 开
	 */
	public static final String MUSIC_MODEL_STATE = "MUSIC_MODEL_STATE";
}
