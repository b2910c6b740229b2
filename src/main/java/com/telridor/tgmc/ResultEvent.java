/*
 * Three settable fields, filled by whoever fires it; the status is kept apart from the result so
 * it can still be read when the result is null.
 */
package com.telridor.tgmc;

/**
 * Fired with the outcome of a request. The result is null when the handler threw.
 */
public class ResultEvent {
    private Request request;
    private ResultStatus status;
    private HandlerResult result;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public HandlerResult getResult() {
        return result;
    }

    public void setResult(HandlerResult result) {
        this.result = result;
    }
}
