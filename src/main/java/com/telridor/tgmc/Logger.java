/*
 * Prints the message and the exception's toString, with no stack trace.
 */
package com.telridor.tgmc;

/**
 * Reports errors to standard error.
 */
public class Logger {
    public void error(String message, Exception e) {
        System.err.println(message + ": " + e);
    }
}
