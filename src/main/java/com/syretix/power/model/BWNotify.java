/*
 * A notification definition parsed from JSON. Its "ident" entries pick out the frames it matches:
 * in the test suite, 13 at offset 0 and 17 at offset 1 match the frame 13, 17, 4.
 */
package com.syretix.power.model;

/**
 * A notification of the protocol: where it arrives and its content entries.
 */
public class BWNotify {
	private String name;
	private BWmoduleLocation location;
	private BWContent[] content;

	public String getName() {
		return name;
	}
	public BWmoduleLocation getLocation() {
		return location;
	}
	public BWContent[] getContent() {
		return content;
	}
}
