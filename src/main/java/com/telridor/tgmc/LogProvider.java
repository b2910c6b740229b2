/*
 * One shared Logger made when this class loads and returned to every caller.
 */
package com.telridor.tgmc;

/**
 * Supplies the library's {@link Logger}.
 */
public final class LogProvider {
    private static final Logger LOGGER = new Logger();

    private LogProvider() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
