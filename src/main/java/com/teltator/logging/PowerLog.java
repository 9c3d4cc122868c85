/*
 * Thin wrappers over android.util.Log that drop every message while the enabled flag is false. The
 * untagged methods log under one fixed tag. The four tagged methods all behave the same way,
 * logging at info level under the tag the caller gives.
 */
package com.teltator.logging;

import android.util.Log;

public class PowerLog {

    private static final String TAG = "power_sdk";
    /**
     * One static switch shared by every caller and read on each call, so clearing it silences all
     * methods below at once.
     */
    public static boolean enabled = true;

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }

    public static void infoTagged(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void infoWithTag(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void infoWithLabel(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void infoWithName(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }
}
