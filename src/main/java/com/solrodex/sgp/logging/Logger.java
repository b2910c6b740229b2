/*
 * Wraps android.util.Log behind one global switch that starts off, so nothing is logged until
 * setEnabled(true) is called. Error, info and warning messages get a level prefix; debug messages
 * pass through unchanged.
 */
package com.solrodex.sgp.logging;

import android.util.Log;

public class Logger {

    private static String TAG = Logger.class.getSimpleName();
    private static boolean enabled = false;

    public static void setEnabled(Boolean isEnabled) {
        // Passing null throws NullPointerException when the Boolean is unboxed.
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @SuppressWarnings("ucd")
    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    @SuppressWarnings("ucd")
    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, "error: " + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, "info: " + msg);
        }
    }

    public static void warning(String tag, String msg) {
        if (enabled) {
            Log.w(tag, "warning: " + msg);
        }
    }
}
