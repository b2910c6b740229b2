/*
 * Carries only the request, so unlike RequestEvent a listener cannot change the outcome through
 * it.
 */
package com.telridor.tgmc;

/**
 * Fired once a request is accepted for processing, before a handler is looked up.
 */
public class ResponseEvent {
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
