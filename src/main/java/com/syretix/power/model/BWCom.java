/*
 * A command definition, filled by Gson from the JSON protocol description as the test suite shows.
 * Its fields have no setters apart from the template frame.
 */
package com.syretix.power.model;

/**
 * A command of the protocol: where it is written, its content entries and its template frame.
 */
public class BWCom {
	private String name;
	private BWmoduleLocation location;
	private BWContent[] content;
	/**
	 * The only field with a setter, so the template frame can be replaced after loading.
	 */
	private byte[] value;

	public String getName() {
		return name;
	}
	public BWmoduleLocation getLocation() {
		return location;
	}
	public BWContent[] getContent() {
		return content;
	}
	public byte[] getValue() {
		return value;
	}
	public void setValue(byte[] value) {
		this.value = value;
	}
}
