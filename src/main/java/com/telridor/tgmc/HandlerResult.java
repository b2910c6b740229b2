/*
 * Has final fields and no setters, so a result can be handed to several listeners without any of
 * them changing it.
 */
package com.telridor.tgmc;

/**
 * What a handler returns: a status and an optional value.
 */
public class HandlerResult {
    private final ResultStatus status;
    private final Object value;

    /** An empty result: no status and no value. */
    public HandlerResult() {
        this(null, null);
    }

    public HandlerResult(ResultStatus status, Object value) {
        this.status = status;
        this.value = value;
    }

    /** Returns the status, or null for an empty result. */
    public ResultStatus getStatus() {
        return status;
    }

    public Object getValue() {
        return value;
    }
}
