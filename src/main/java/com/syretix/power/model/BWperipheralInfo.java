package com.syretix.power.model;

/**
 * The "peripheralInfo" object of the protocol description. BwObject holds it; nothing reads it.
 */
public class BWperipheralInfo {
}
