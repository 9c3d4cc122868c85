/*
 * Root object holding a protocol version, an OTA URL string, peripheral info and an array of
 * BWmodule. getBWmodule finds one module by name, and that module then resolves its own entries by
 * name.
 */
package com.syretix.power.model;

public class BwObject {
	private int protocolVersion;
	private String OTAUrl;
	private BWperipheralInfo peripheralInfo;
	private BWmodule[] module;

	public int getProtocolVersion() {
		return protocolVersion;
	}
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	public BWperipheralInfo getPeripheralInfo() {
		return peripheralInfo;
	}
	public void setPeripheralInfo(BWperipheralInfo peripheralInfo) {
		this.peripheralInfo = peripheralInfo;
	}
	
	public BWmodule[] getModule() {
		return module;
	}

	public void setModule(BWmodule[] module) {
		this.module = module;
	}

	public String getOTAUrl() {
		return OTAUrl;
	}

	public void setOTAUrl(String oTAUrl) {
		OTAUrl = oTAUrl;
	}

   /**
    * Linear scan with no break, so a duplicate name returns the last match and an absent one
    * returns null. Inside the loop, the variable module shadows the field of the same name.
    */
   public BWmodule getBWmodule(String moduleName){
	   BWmodule bwmodule=null;
	   for (BWmodule module : module) {
		if(moduleName.equals(module.getName()))
			bwmodule=module;
	}
	   return bwmodule;
   }
}
