/*
 * Holds four strings that BWmodule uses as its location, each with a plain getter and setter and
 * no checks.
 */
package com.syretix.power.model;

public class BWmoduleLocation {
	private String SSPhead;
	private String service;
	private String modleName;
	private String character;
	public String getSSPhead() {
		return SSPhead;
	}
	/**
	 * Assigns the field SSPhead directly, since the parameter differs only in case and needs no
	 * this prefix.
	 */
	public void setSSPhead(String sSPhead) {
		SSPhead = sSPhead;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getCharacter() {
		return character;
	}
	public void setCharacter(String character) {
		this.character = character;
	}
	public String getModleName() {
		return modleName;
	}
	public void setModleName(String modleName) {
		this.modleName = modleName;
	}

	
}
