/*
 * Holds the protocol's commands and notifications by name, loaded from JSON with Gson, and
 * translates between named operations and raw bytes. parseNotification finds the notification
 * whose location and two identity bytes match an incoming packet, then slices its fields into a
 * map. buildCommandPayload fills a command's stored byte array from named integer arguments. Both
 * the command results carry the target service, characteristic and header as strings for the hub
 * to send.
 */
package com.teltator.bluetooth;

import com.syretix.power.model.BWCom;
import com.syretix.power.model.BWNotify;
import com.syretix.power.model.BWmodule;
import com.syretix.power.model.BwObject;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProtocolRegistry {

    /**
     * Name to BWCom; a later entry with the same name replaces the earlier one.
     */
    private HashMap commands;
    private HashMap notifies;
    /**
     * Lowercased short characteristic UUIDs of the loaded notifications, each mapped to 1 only to
     * mark that it is present.
     */
    private HashMap characterKeys;

    public ProtocolRegistry() {
        this.commands = new HashMap<>();
        this.notifies = new HashMap<>();
        this.characterKeys = new HashMap<>();
    }

    /**
     * Each load clears and rebuilds both indexes, which discards any commands or notifications
     * added by hand before it.
     */
    public void loadJson(String rawJson) {
        BwObject reg = new Gson().fromJson(rawJson, BwObject.class);

        indexCommands(reg);
        indexNotifies(reg);
    }

    private void indexCommands(BwObject reg) {
        commands.clear();
        if (reg.getModule().length > 0) {
            for (BWmodule mod : reg.getModule()) {
                if (mod.getCom() != null && mod.getCom().length > 0) {
                    for (BWCom cmd : mod.getCom()) {
                        // Each location is stamped with its module's name, so parsed results can
                        // report it as ModleName.
                        cmd.getLocation().setModleName(mod.getName());
                        commands.put(cmd.getName(), cmd);
                    }
                }
            }
        }
    }

    private void indexNotifies(BwObject reg) {
        notifies.clear();
        characterKeys.clear();
        if (reg.getModule().length > 0) {
            for (BWmodule mod : reg.getModule()) {
                if (mod.getNote() != null && mod.getNote().length > 0) {
                    for (BWNotify note : mod.getNote()) {
                        note.getLocation().setModleName(mod.getName());
                        notifies.put(note.getName(), note);
                        characterKeys.put(note.getLocation().getCharacter().toLowerCase(), 1);
                    }
                }
            }
        }
    }

    public boolean hasCharacter(String key) {
        // Characters 4 to 7 of a full UUID string hold the 16-bit short UUID, e.g.
        // "0000fff1-0000-1000-8000-00805f9b34fb" gives "fff1"; key must be at least 8 characters
        // long.
        String shortUuid = key.substring(4, 8);
        return characterKeys.get(shortUuid) != null;
    }

    public void addCommand(BWCom com) {
        commands.put(com.getName(), com);
    }

    public void removeCommand(String key) {
        commands.remove(key);
    }

    public BWCom getCommand(String key) {
        return (BWCom) commands.get(key);
    }

    public void addNotify(BWNotify not) {
        // characterKeys is left unchanged, so hasCharacter only knows the characteristics loaded
        // from JSON.
        notifies.put(not.getName(), not);
    }

    public void removeNotify(String key) {
        notifies.remove(key);
    }

    public BWNotify getNotify(String key) {
        return (BWNotify) notifies.get(key);
    }

    public HashMap parseNotification(String serviceUuid, String characterUuid, byte[] data) {
        HashMap result = new HashMap();
        Iterator itr = notifies.entrySet().iterator();
        String header = "";

        // An all-zero characteristic UUID selects header matching: the first three bytes become a
        // string that is compared with each notification's header.
        if (characterUuid.equals("00000000-0000-0000-0000-000000000000") && data.length >= 3) {
            byte[] headerBytes = new byte[3];
            for (int i = 0; i < headerBytes.length; i++) {
                headerBytes[i] = data[i];
            }
            header = new String(headerBytes);
        }

        // HashMap order is unspecified, so if several notifications match, which one wins is not
        // fixed; the loop stops at the first match.
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            BWNotify notify = (BWNotify) entry.getValue();

            if (characterUuid.equals("00000000-0000-0000-0000-000000000000")) {
                // Bytes 3 and 4 must equal the first two content values, and fields are then
                // sliced from byte 3 on. For example, an 8-byte packet gives a 5-byte slice of
                // bytes 3 to 7, and content ranges count from there.
                if (data.length >= 5 && header.equals(notify.getLocation().getSSPhead()) && data[3] == notify.getContent()[0].getVal() && data[4] == notify.getContent()[1].getVal()) {
                    result.put("ModleName", notify.getLocation().getModleName());
                    result.put("MethodName", notify.getName());

                    byte[] valueBytes = new byte[data.length - 3];
                    for (int i = 0; i < data.length - 3; i++) {
                        valueBytes[i] = data[3 + i];
                    }

                    result.put("Value", extractValues(notify, valueBytes));
                    result.put("data", data);
                    break;
                }
            } else if (serviceUuid.indexOf(notify.getLocation().getService().toLowerCase()) > -1 && characterUuid.indexOf(notify.getLocation().getCharacter().toLowerCase()) > -1) {
                if (data.length >= 2 && data[0] == notify.getContent()[0].getVal() && data[1] == notify.getContent()[1].getVal()) {
                    result.put("ModleName", notify.getLocation().getModleName());
                    result.put("MethodName", notify.getName());
                    result.put("Value", extractValues(notify, data));
                    result.put("data", data);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Copies len bytes starting at loc for each content entry, stored under its key; a range past
     * the end throws, which ends the loop, so only the fields before it are returned.
     */
    private HashMap extractValues(BWNotify notify, byte[] data) {
        HashMap result = new HashMap();
        try {
            for (int i = 0; i < notify.getContent().length; i++) {
                byte[] chunk = new byte[notify.getContent()[i].getRang().getLen()];
                for (int j = 0; j < chunk.length; j++) {
                    chunk[j] = data[notify.getContent()[i].getRang().getLoc() + j];
                }
                result.put(notify.getContent()[i].getKey(), chunk);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public HashMap buildCommandPayload(String methodName, HashMap args) {
        HashMap result = new HashMap();
        BWCom com = getCommand(methodName);

        if (com != null) {
            for (int i = 0; i < com.getContent().length; i++) {
                // ident entries write their fixed val at loc; every other entry needs an Integer
                // in args under its key, or the unboxing throws.
                if (!com.getContent()[i].getKey().equals("ident")) {
                    for (int j = 0; j < com.getContent()[i].getRang().getLen(); j++) {
                        if (com.getContent()[i].getRang().getLen() < 2) {
                            // A one-byte field takes only the low byte, so 0x1FF is stored as
                            // 0xFF.
                            com.getValue()[com.getContent()[i].getRang().getLoc() + j] = ((Integer) args.get(com.getContent()[i].getKey())).byteValue();
                        } else {
                            // Wider fields are written big-endian in their first two bytes only:
                            // 0x1234 at loc 2 sets bytes 2 and 3 to 0x12 and 0x34, and any further
                            // bytes keep their old values.
                            if (j == 0) {
                                com.getValue()[com.getContent()[i].getRang().getLoc() + j] = (byte) (((Integer) args.get(com.getContent()[i].getKey())).intValue() >> 8);
                            }
                            if (j == 1) {
                                com.getValue()[com.getContent()[i].getRang().getLoc() + j] = (byte) (((Integer) args.get(com.getContent()[i].getKey())).intValue() & 0xFF);
                            }
                        }
                    }
                } else {
                    com.getValue()[com.getContent()[i].getRang().getLoc()] = (byte) com.getContent()[i].getVal();
                }
            }

            // These four entries are the ones sendPacket checks for; an unknown method returns an
            // empty map instead.
            result.put("serviceuuid", com.getLocation().getService());
            result.put("uuid", com.getLocation().getCharacter());
            result.put("spptitle", com.getLocation().getSSPhead());
            result.put("data", com.getValue());
        }
        return result;
    }

    public HashMap setCommandValue(String methodName, byte[] customValue) {
        HashMap result = new HashMap();
        BWCom com = getCommand(methodName);

        if (com != null) {
            com.setValue(customValue);
            result.put("serviceuuid", com.getLocation().getService());
            result.put("uuid", com.getLocation().getCharacter());
            result.put("spptitle", com.getLocation().getSSPhead());
            result.put("data", com.getValue());
        }
        return result;
    }
}
