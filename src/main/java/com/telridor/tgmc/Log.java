/*
 * Uninstantiable static helper that writes one line of the form tag, colon, message to System.out.
 */
package com.telridor.tgmc;

/**
 * Prints tagged messages to standard output.
 */
public final class Log {
    private Log() {
    }

    public static void print(String tag, String message) {
        System.out.println(tag + ": " + message);
    }
}
