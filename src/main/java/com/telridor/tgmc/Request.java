package com.telridor.tgmc;

/**
 * A request to dispatch. Implemented by the caller.
 */
public interface Request {
    /** The name handlers use to decide whether they accept the request. */
    String getName();
}
