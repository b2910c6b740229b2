package com.telridor.tgmc;

/**
 * Outcome of processing a request.
 */
public enum ResultStatus {
    /** The handler succeeded. */
    Success,
    /** The handler ran but reported a failure. */
    Failure,
    /** No handler accepted the request. */
    NotSupport,
    /** The handler threw or returned no result. */
    Exception
}
