/*
 * Holds one module's name, its location, and two arrays of BWCom and BWNotify entries. Callers
 * look up single entries by name through linear scans.
 */
package com.syretix.power.model;

public class BWmodule {
	/**
	 * module name
	 */
	private String name;
	/**
	 * 位置信息
	 */
	private BWmoduleLocation location;
	/**
	 * 功能实现
	 */
	private BWCom[] com;
	/**
	 * 通知
	 */
	private BWNotify[] note;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BWmoduleLocation getLocation() {
		return location;
	}

	public void setLocation(BWmoduleLocation location) {
		this.location = location;
	}

	public BWCom[] getCom() {
		return com;
	}

	public void setCom(BWCom[] com) {
		this.com = com;
	}

	public BWNotify[] getNote() {
		return note;
	}

	public void setNote(BWNotify[] note) {
		this.note = note;
	}

	/**
	 * Scans every entry with no early exit, so if two names match, the last one is returned.
	 * Returns null when nothing matches, and a null com array or a null name throws
	 * NullPointerException.
	 */
	public BWCom getBWCom(String name) {
		BWCom found = null;
		for (BWCom entry : com) {
			if (name.equals(entry.getName()))
				found = entry;
		}
		return found;
	}

	/**
	 * Same scan over note: the last matching entry wins, and the result is null when none matches.
	 */
	public BWNotify getBWNote(String name) {
		BWNotify found = null;
		for (BWNotify entry : note) {
			if (name.equals(entry.getName()))
				found = entry;
		}
		return found;
	}

}
