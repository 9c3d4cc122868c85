/*
 * A byte range within a frame. For example, loc 2 and len 1 take the third byte, as the test
 * suite's "level" field does.
 */
package com.syretix.power.model;

/**
 * Byte range of a field: offset in the frame and length.
 */
public class BWRang {
	private int loc;
	private int len;

	public int getLoc() {
		return loc;
	}
	public int getLen() {
		return len;
	}
}
