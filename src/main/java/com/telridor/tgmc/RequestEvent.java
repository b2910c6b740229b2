/*
 * Mutable object handed to listeners; cancelled starts false and only cancel changes it, with no
 * way to clear it again.
 */
package com.telridor.tgmc;

/**
 * Fired before a request is handled. A listener may cancel it.
 */
public class RequestEvent {
    private Request request;
    private boolean cancelled;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /** Stops the request: no handler runs and no further event fires. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
