package com.telridor.tgmc;

/**
 * Handles requests. Implemented by the caller and added to the {@link Container}.
 */
public interface RequestHandler {
    /** Gives the handler the request it is about to be asked about. */
    void setRequest(Request request);

    /** Whether this handler accepts the request last given to {@link #setRequest}. */
    boolean canHandle();

    /** Handles the request last given to {@link #setRequest}. Must not return null. */
    HandlerResult handle() throws Exception;
}
