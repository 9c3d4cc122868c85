/*
 * Turns decoded device packets into Android broadcasts, one action per known command. dispatch
 * builds a command key from the packet's "ModleName" and "MethodName", and broadcastCommand
 * matches it against a fixed set of keys. For a match, the matching get* handler turns the
 * byte-array fields of the "Value" map into an int, String or HashMap, which becomes the intent
 * extra. Unmatched packets go whole to the optional callback. The two name handlers share
 * dataBuffer across calls, so their chunks must arrive in order, ending with a chunk whose
 * "switch" is 0.
 */
package com.bluetooth.protocol.command;

import android.content.Context;
import android.content.Intent;

import com.dradevan.core.util.StringCodec;
import com.syretix.power.callback.BlueToothCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds state between packets, so one instance should receive every packet of a connection in
 * arrival order.
 */
public class CommandDispatcher {
	
	/**
	 * Used only to send the broadcasts built in broadcastCommand.
	 */
	private Context context;
	
	/**
	 * May be null; dispatch then drops unknown commands silently.
	 */
	private BlueToothCallback callback;
	
	// collects the "data" chunks of name packets until the final one arrives
	private List dataBuffer = new ArrayList();
	
	/**
	 * Neither argument is checked here. A null context fails only when the first broadcast is
	 * sent.
	 */
	public CommandDispatcher( Context context, BlueToothCallback callback ) {
		this.context = context;
		this.callback = callback;
	}
	
	public void dispatch( HashMap data  ) {
    	// String.valueOf and string concatenation both turn a missing part into "null", so a
    	// packet without names yields a key like "nullnull", which falls through to the callback.
    	String command = String.valueOf(data.get("ModleName")) + data.get("MethodName");
    	// The handlers read fields from this map directly, so a known command with no "Value" map
    	// fails with a NullPointerException.
    	HashMap value = (HashMap) data.get("Value");
    	// Only commands that broadcastCommand does not recognise are passed on whole to the
    	// callback, if init was given one.
    	if ( !broadcastCommand( command, value ) && callback != null ) {
    		callback.onCustomNotice(data);
    	}
    }
	
	public boolean broadcastCommand( String command, HashMap value ) {
		// Stays true for every matched key, even when no intent is built. A name chunk that is not
		// final is therefore reported as known and is not forwarded to the callback.
		boolean isKnownCommand = true;
		Intent it = null;
		// Keys are the module and method joined with no separator, for example "MUSIC" +
		// "sourceOpen". Each branch uses the same string for the intent action and for its extra
		// key, so receivers read the extra under their action name.
		if ("MUSICsourceOpen".equals(command)) {//音源开启指令
			int source = getSourceOpen( value );
			it = new Intent( "MUSICFRAGMENT_MUSIC_SOURCE_OPEN" );
			it.putExtra( "MUSICFRAGMENT_MUSIC_SOURCE_OPEN", source );
		}else if ("MUSICsourceClose".equals(command) ) {   //音源关闭指令
			int source = getSourceClose( value );
			it = new Intent( "MUSICFRAGMENT_MUSIC_SOURCE_CLOSE" );
			it.putExtra( "MUSICFRAGMENT_MUSIC_SOURCE_CLOSE", source );
		}else if ( "MUSICsourceState".equals(command) ) { //音源状态指令
			int source = getSourceState( value );
			it = new Intent( "MUSICFRAGMENT_MUSIC_SOURCE_STATE" );
			it.putExtra( "MUSICFRAGMENT_MUSIC_SOURCE_STATE", source );
		} else if ("MUSICsongContent".equals(command) ) {  //音乐内容信息指令  
			HashMap content = getSongContent( value );
			it = new Intent( "MUSICFRAGMENT_MUSIC_CONTENT" );
			it.putExtra( "MUSICFRAGMENT_MUSIC_CONTENT", content );
		} else if ("MUSICcurrentName".equals(command) ) { //当前播放音乐名指令
			// getCurrentName returns "" until the final chunk arrives, so only the completed name
			// is broadcast.
			String name = getCurrentName( value );
			if ( !name.equals("") ){
				it = new Intent( "MUSICFRAGMENT_MUSIC_NAME" );
				it.putExtra( "MUSICFRAGMENT_MUSIC_NAME", name );
			}
		} else if ("MUSICsongList".equals(command) ) {  //音乐列表信息指令
			// Shares dataBuffer with the current-name branch, so chunks of the two commands must
			// not interleave.
			String name = getSongListName( value );
			if ( !name.equals("") ) {
				it = new Intent( "MUSICFRAGMENT_MUSIC_LIST_NAME" );
				it.putExtra( "MUSICFRAGMENT_MUSIC_LIST_NAME", name );
			}
		} else if ( "MUSIClocalControl".equals(command)) {  //音源控制指令
			int control = getLocalControl( value );
			it = new Intent( "MUSICFRAGMENT_MUSIC_LOCAL_CONTROL" );
			it.putExtra("MUSICFRAGMENT_MUSIC_LOCAL_CONTROL", control );
		} else if ( "AUXAUXState".equals( command ) ) {  // aux状态指令
			int state = getAuxState( value );
			it = new Intent( "AUX_MODEL_STATE" );
			it.putExtra("AUX_MODEL_STATE", state );
		} else if( "AUXAUXcontent".equals(command) ){  //aux内容指令
			int volume = getAuxVolume( value );
			it = new Intent( "AUX_VOLUME" );
			it.putExtra( "AUX_VOLUME" , volume );
		} else if ("VOLvolValue".equals( command ))  {  //系统音量指令
			int level = getVolumeLevel( value );
			it = new Intent( "VOLUME_LEVE" );
			it.putExtra( "VOLUME_LEVE", level );
		} else if ("FMFMContent".equals(command)) {  //收音机内容指令
			HashMap content = getFmContent( value );
			it = new Intent( "FM_CONTENT" );
			it.putExtra("FM_CONTENT", content );
		} else if ( "FMsearchState".equals( command ) ) {   // 搜索状态
			int state = getFmSearchState( value );
			it = new Intent( "FM_SEARCH_STATE" );
			it.putExtra( "FM_SEARCH_STATE", state );
		} else if ("ALARMalarmInfo".equals( command)) {  // 闹铃内容指令
			HashMap alarm = getAlarmInfo( value );
			it = new Intent( "ALARM_CONTENT" );
			it.putExtra( "ALARM_CONTENT" , alarm );
		} else if ( "ALARMbellState".equals( command ) ) {  //闹铃状态指令
			int state = getAlarmState( value );
			it =  new Intent( "ALARM_STATE" );
			it.putExtra( "ALARM_STATE" , state );
		} else if ( "OTAHANDLEstart".equals( command ) ) {  //ota 升级开始
			int result = getOtaStart( value );
			it = new Intent( "OTA_START" );
			it.putExtra( "OTA_START", result );
		} else if ( "OTAHANDLEfinish".equals( command ) ) {  // ota升级完成
			int result = getOtaEnd( value );
			it = new Intent( "OTA_END" );
			it.putExtra( "OTA_END", result );
		} else if ( "VERIFYversion".equals( command ) ) {  // 版本查询指令
			HashMap info = getDeviceInfo( value );
			it = new Intent( "SYRETIX_DEVICE_INFO" );
			it.putExtra( "SYRETIX_DEVICE_INFO", info);
		} else if ( "MULTstate".equals(command) ) {  //查询当前状态
			int state = getCurrentState( value );
			it = new Intent( "CURRENT_STATE" );
			it.putExtra( "CURRENT_STATE", state );
		} else if ( "MULTgetFinish".equals( command ) ) {  //同步完成指令
			int finish = getSyncFinish( value );
			it = new Intent( "SYNC_FINISH" );
			it.putExtra( "SYNC_FINISH" , finish );
		} else if ( "MUSICMUSICState".equals( command ) ) {  //音乐模式状态指令
			int state = getMusicModelState( value );
			it = new Intent( "MUSIC_MODEL_STATE" );
			it.putExtra("MUSIC_MODEL_STATE", state );
		} else if ( "EQEQinfo".equals( command ) ) {  // eq模式指令
			int eq = getEqModelType( value );
			it = new Intent( "EQ_MODEL_TYPE" );
			it.putExtra( "EQ_MODEL_TYPE", eq );
		} else if ( "EQuserEQInfo".equals( command ) ) {  // 用户eq自定义设置指令
			HashMap eq = getEqCustomType( value );
			it = new Intent( "EQ_CUSTOM_TYPE" );
			it.putExtra( "EQ_CUSTOM_TYPE", eq );
		} else if ( "PedometerstepContent".equals( command ) ) {  // 计步指令
			HashMap content = getPedometerContent( value );
			it = new Intent( "PEDOMETER_STEPCONTENT" );
			it.putExtra( "PEDOMETER_STEPCONTENT",  content );
		} else if ( "HeartBeatHBContent".equals( command ) ) {  //心跳指令
			int heartRate = getHeartBeatContent( value );
			it = new Intent( "HEARTBEAT_HBCONTENT" );
			it.putExtra( "HEARTBEAT_HBCONTENT" , heartRate );
		} else if ( "MULTbattery".equals(command) ) {  //电池状态指令
			HashMap battery = getBatteryContent( value );
			it = new Intent("BATTERY_CONTENT");
			it.putExtra("BATTERY_CONTENT", battery);
		} else {
			isKnownCommand = false;
		}
		// Null only when no key matched or when a name is still incomplete.
		if ( it != null ) {
			context.sendBroadcast( it );
		}
		return isKnownCommand;
	}
	
	/**
	 * handle Method
	 */
	
	public int getSourceOpen( HashMap value  ) {
		// The radix-10 string is parsed with Integer.parseInt. A non-numeric result throws
		// NumberFormatException, which nothing in this class catches, so it leaves dispatch. The
		// same holds for every int getter below.
		String source = StringCodec.toRadixString((byte[])value.get("source"), 10);
		return Integer.parseInt(source);
	}
	
	public int getSourceClose( HashMap value  ) {
		String source = StringCodec.toRadixString((byte[])value.get("source"), 10);
		return Integer.parseInt(source);
	}
	
	public int getSourceState( HashMap value  ) {
		String source = StringCodec.toRadixString((byte[])value.get("source"), 10);
		return Integer.parseInt(source);
	}
	
	public HashMap getSongContent( HashMap value ) {
		HashMap map = new HashMap();
		// Radix-64 conversions in this handler are stored as Strings and never parsed. The map's
		// keys differ from the packet's field names, for example "num" is stored as "music_count".
		String index = StringCodec.toRadixString((byte[])value.get("index"), 64);
		map.put( "music_index", index );
		String num = StringCodec.toRadixString((byte[])value.get("num"), 64);
		map.put( "music_count", num );
		String currentTime = StringCodec.toRadixString((byte[])value.get("currentTime"), 64);
		map.put( "music_time", currentTime );
		String totalTime = StringCodec.toRadixString((byte[])value.get("totalTime"), 64);
		map.put( "music_count_time", totalTime );
		String isopen = StringCodec.toRadixString((byte[])value.get("switch"), 64);
		map.put( "music_isopen", isopen );
		return map;
	}
	
	public int getLocalControl( HashMap value  ) {
		String control = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(control);
	}
	
	public String getCurrentName( HashMap value ) {	
		// "code" and "switch" are parsed before the chunk is buffered, so a malformed header
		// throws and the chunk's data is lost.
		Integer code = Integer.parseInt(StringCodec.toRadixString((byte[])value.get("code"), 10));
		Integer setting = Integer.parseInt( StringCodec.toRadixString( (byte[])value.get("switch"), 10) );
		String musicName = "";
		// Appends this packet's chunk to the buffer left by earlier calls.
		for ( byte b : (byte[])value.get("data") ) {
			dataBuffer.add( b );
		}
		byte[] bytes;
		// A "switch" of 0 marks the final chunk. Any other value keeps the buffer and returns "",
		// so broadcastCommand sends nothing.
		if ( setting == 0 ) {
			bytes = new byte[dataBuffer.size()];
			for (int i = 0; i < dataBuffer.size(); i++) {
				// Unboxes the stored Byte values back into a plain array for decoding.
				bytes[i] = (Byte)dataBuffer.get(i);
			}
			try {
				// A code of 2 decodes as GBK and 1 as UTF-16LE. Any other code leaves the name "",
				// but the buffer is still cleared below.
				if ( code == 2 ) {
					musicName =  new String( bytes , "gbk" );
				} else if ( code == 1 ){
					musicName =  new String( bytes , "utf-16LE" ); 
				}
				// Cleared only after decoding succeeds. If the charset is unsupported, the bytes
				// stay and the next packet's chunk is appended to them.
				dataBuffer.clear();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return musicName;
	}
	
	/**
	 * Mirrors getCurrentName and writes to the same dataBuffer, so a partial current name followed
	 * by a list chunk are decoded together.
	 */
	public String getSongListName( HashMap value ) {
		Integer code = Integer.parseInt(StringCodec.toRadixString((byte[])value.get("code"), 10));
		Integer setting = Integer.parseInt( StringCodec.toRadixString( (byte[])value.get("switch"), 10) );
		String songName = "";
		for ( byte b : (byte[])value.get("data") ) {
			dataBuffer.add( b );
		}
		byte[] bytes;
		if ( setting == 0 ) {
			bytes = new byte[dataBuffer.size()];
			for (int i = 0; i < dataBuffer.size(); i++) {
				bytes[i] = (Byte)dataBuffer.get(i);
			}
			try {
				if ( code == 2 ) {
					songName =  new String( bytes , "gbk" );
				} else if ( code == 1 ){
					songName =  new String( bytes , "utf-16LE" ); 
				}
				dataBuffer.clear();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return songName;
	}
	
	public int getAuxState( HashMap value ) {
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(state);
	}
	
	public int getAuxVolume( HashMap value ) {
		String volume = StringCodec.toRadixString((byte[])value.get("vol"), 10);
		return Integer.parseInt(volume);
	}
	
	public int getVolumeLevel( HashMap value ) {
		String level = StringCodec.toRadixString((byte[])value.get("currentVol"), 10);
		return Integer.parseInt(level);
	}
	
	public HashMap getFmContent( HashMap value ) {
		HashMap map = new HashMap();
		String currentChannel =  StringCodec.toRadixString((byte[])value.get("currentChannel"), 64);
		map.put("currentChannel", currentChannel );
		String totalChannel = StringCodec.toRadixString((byte[])value.get("totalChannel"), 64);
		map.put("totalChannel", totalChannel );
		String channelRate = StringCodec.toRadixString((byte[])value.get("channelRate"), 64);
		// This raw value is replaced two lines below, so receivers only see the dotted form.
		map.put("channelRate", channelRate );
		// Puts a dot before the last character, so "1075" becomes "107.5". An empty string makes
		// substring throw StringIndexOutOfBoundsException.
		channelRate = channelRate.substring( 0, channelRate.length()-1 ) + "." + channelRate.substring( channelRate.length()-1, channelRate.length() );
		map.put("channelRate", channelRate );
		return map;
	}
	
	public int getFmSearchState( HashMap value ) {
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(state);
	}
	
	public HashMap getAlarmInfo( HashMap value ) {
		HashMap map = new HashMap();
		// "index" and "open" are stored as Integers, while hour, minute, task and scenes stay
		// Strings.
		String indexv = StringCodec.toRadixString((byte[])value.get("index"), 10);
		int index = Integer.parseInt(indexv);
		map.put( "index", index );
		String openv = StringCodec.toRadixString((byte[])value.get("open"), 10);
		int isopen = Integer.parseInt(openv);
		map.put("isopen", isopen);
		String hour =  StringCodec.toRadixString((byte[])value.get("hour"), 10);
		map.put("hour", hour );
		String minute =  StringCodec.toRadixString((byte[])value.get("minute"), 10);
		map.put("minute", minute );
		// Only the first byte of "repeat" is read, and bit 7 is never examined.
		byte repeat = ((byte[])value.get("repeat"))[0];
		List repeats = new ArrayList();
		for ( int i = 0; i < 7; i++ ) {
			// Iteration i reads bit 6 - i, so the list runs from bit 6 down to bit 0. For example,
			// 65 (binary 1000001) gives [1, 0, 0, 0, 0, 0, 1]. The mask leaves a single set bit,
			// so each entry is 0 or 1 despite sign extension.
			repeats.add(( repeat & (1 << ( 6 - i))) >> (6-i));
		}
		map.put("repeat", repeats );
		String task =  StringCodec.toRadixString((byte[])value.get("task"), 10);
		map.put("task", task );
		String scenes = StringCodec.toRadixString((byte[])value.get("scenes"), 10);
		map.put("scenes", scenes );
		String channel = StringCodec.toRadixString((byte[])value.get("channel"), 64);
		// Same dot insertion as the FM channel rate, with the same exception when the string is
		// empty.
		channel = channel.substring(0, channel.length()-1) + "." + channel.substring( channel.length()-1, channel.length() );
		map.put("channel", channel );
		return map;
	}
	
	public int getAlarmState( HashMap value ) {
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(state);
	}
	
	public int getOtaStart( HashMap value ) {
		String result = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(result);
	}
	
	public int getOtaEnd( HashMap value ) {
		String result = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(result);
	}
	
	public HashMap getDeviceInfo( HashMap value ) {
		HashMap map = new HashMap();
		// Each field goes through StringCodec.bytesToHex and is stored as a String under its
		// packet key.
		String com = StringCodec.bytesToHex((byte[])value.get("com"));
		map.put( "com", com );
		String chipNum = StringCodec.bytesToHex((byte[])value.get("chipNum"));
		map.put( "chipNum", chipNum );
		String main = StringCodec.bytesToHex((byte[])value.get("main"));
		map.put("main", main );
		String sub = StringCodec.bytesToHex((byte[])value.get("sub"));
		map.put("sub", sub );
		return map;
	}
	
	public int getCurrentState( HashMap value ) {
		// Unlike the other state getters, this one parses a radix-64 conversion as decimal, so
		// that string must be all digits.
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 64);
		return Integer.parseInt(state);
	}
	
	public int getMusicModelState( HashMap value ) {
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 10);
		return Integer.parseInt(state);
	}
	
	public int getSyncFinish( HashMap value ) {
		return 0;
	}
	
	public int getEqModelType( HashMap value ) {
		String type = StringCodec.toRadixString( (byte[])value.get("switch"), 10 );
		return Integer.parseInt(type);
	}
	
	public HashMap getEqCustomType( HashMap value ) {
		HashMap map = new HashMap();
		// The cast keeps the byte's sign, so a byte of 0xF6 is stored as -10. Only the first byte
		// of each band field is read, giving values from -128 to 127.
		map.put("EQone", (int) ((byte[])value.get("EQone"))[0] );
		map.put("EQtwo", (int) ((byte[])value.get("EQtwo"))[0] );
		map.put("EQthree", (int) ((byte[])value.get("EQthree"))[0] );
		map.put("EQfour", (int) ((byte[])value.get("EQfour"))[0] );
		map.put("EQfive", (int) ((byte[])value.get("EQfive"))[0] );
		map.put("EQsix", (int) ((byte[])value.get("EQsix"))[0] );
		map.put("EQseven", (int) ((byte[])value.get("EQseven"))[0] );
		map.put("EQeight", (int) ((byte[])value.get("EQeight"))[0] );
		return map;
	}
	
	public HashMap getPedometerContent( HashMap value ) {
		HashMap map = new HashMap();
		// All five values are radix-64 Strings passed through unparsed.
		String speed = StringCodec.toRadixString((byte[])value.get("speed"), 64);
		map.put("speed", speed );
		String stepLength = StringCodec.toRadixString((byte[])value.get("stepLength"), 64);
		map.put("stepLength", stepLength );
		String cadence = StringCodec.toRadixString((byte[])value.get("cadence"), 64);
		map.put("cadence", cadence );
		String totalStep = StringCodec.toRadixString((byte[])value.get("totalStep"), 64);
		map.put("totalStep", totalStep );
		String totalDistance = StringCodec.toRadixString((byte[])value.get("totalDistance"), 64);
		map.put("totalDistance", totalDistance );
		return map;
	}
	
	public int getHeartBeatContent( HashMap value ) {
		String heartRate = StringCodec.toRadixString((byte[])value.get("heartRate"), 10);
		return Integer.parseInt(heartRate);
	}
	
	public HashMap getBatteryContent( HashMap value ) {
		HashMap map = new HashMap();
		// The "switch" field is stored under the key "value", and both entries stay Strings.
		String state = StringCodec.toRadixString((byte[])value.get("switch"), 64);
		map.put("value", state );
		String time = StringCodec.toRadixString((byte[])value.get("time"), 64);
		map.put("time", time);
		return map;
	}

}
