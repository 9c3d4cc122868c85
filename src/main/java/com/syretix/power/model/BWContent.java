/*
 * A frame field parsed from the protocol JSON. When val is missing from the JSON it stays 0, as in
 * the test suite's "level" entry.
 */
package com.syretix.power.model;

/**
 * One field of a frame: its key, its fixed value (for "ident" entries) and its byte range.
 */
public class BWContent {
	private String key;
	private int val;
	private BWRang rang;

	public String getKey() {
		return key;
	}
	public int getVal() {
		return val;
	}
	public BWRang getRang() {
		return rang;
	}
}
