package com.telridor.tgmc;

import java.util.Iterator;

/**
 * Sends each request through three buses in order: request (cancellable), response, then result.
 */
public class RequestDispatcher extends BaseComponent {
    private static final short[] encodedTable = {18, 31, 79, -104, 13930, 13929, 13917, 13927, 13937, 13920, 13927, 13930, 13929, 13917, 13927, 13937, 13920, 13927, 13941, 13920, 13907, 13945, 13928, 13908, 13927, 13941, 13932, 13920, 13913, 13926, 13929, 13923, 7348, 16775, 4225, -16776};
    private static int mode = 237;
    @Inject
    private EventSource<RequestEvent> requestBus;
    @Inject
    private EventSource<ResponseEvent> responseBus;
    @Inject
    private EventSource<ResultEvent> resultBus;
    @Inject
    private RequestStore store;
    private Logger logger = LogProvider.getLogger();

    // Passes the request to the first handler that accepts it and publishes the outcome.
    public void process(Request request) {
        RequestEvent requestEvent = new RequestEvent();
        requestEvent.setRequest(request);
        this.requestBus.fire(this, requestEvent);
        // A request listener can cancel. Then the store is not touched, no handler runs and
        // neither the response nor the result event fires.
        if (requestEvent.isCancelled()) {
            int key = mode & 3;
            int offset = -key;
            Log.print(decodeString(key, offset, offset + 4).intern(), decodeString(0, 27, 0).intern() + request.getName());
            return;
        }
        // begin runs before a handler is looked up, so unsupported and failing requests are begun
        // too. complete is called only on Success.
        this.store.begin(request);
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setRequest(request);
        this.responseBus.fire(this, responseEvent);
        RequestHandler handler = findHandler(request);
        ResultEvent resultEvent = new ResultEvent();
        resultEvent.setRequest(request);
        HandlerResult result;
        // With no accepting handler, listeners get NotSupport and an empty HandlerResult, not
        // null.
        if (handler == null) {
            resultEvent.setStatus(ResultStatus.NotSupport);
            resultEvent.setResult(new HandlerResult());
        } else {
            try {
                // handle takes no argument. It works on the request set by findHandler. A null
                // result throws here and is reported as Exception.
                result = handler.handle();
                resultEvent.setResult(result);
                if (result.getStatus() == ResultStatus.Success) {
                    this.store.complete(request);
                }
                resultEvent.setStatus(result.getStatus());
            } catch (Exception e) {
                resultEvent.setStatus(ResultStatus.Exception);
                int key = mode & 3;
                this.logger.error(decodeString(key, key + 5, encodedTable[0] - 1).intern(), e);
            }
        }
        // The result event fires for all three outcomes: not supported, handled and exception.
        this.resultBus.fire(this, resultEvent);
    }

    public void addRequestListener(Listener<RequestEvent> listener) {
        this.requestBus.addListener(listener);
    }

    public void addResponseListener(Listener<ResponseEvent> listener) {
        this.responseBus.addListener(listener);
    }

    public void addResultListener(Listener<ResultEvent> listener) {
        this.resultBus.addListener(listener);
    }

    /**
     * The first handler in container order that accepts wins. Every handler checked gets
     * setRequest, including rejected ones. Returns null for an empty or all-rejecting list.
     */
    private RequestHandler findHandler(Request request) {
        Iterator it = getContainer().getAll(RequestHandler.class).iterator();
        while (it.hasNext()) {
            RequestHandler handler = (RequestHandler) it.next();
            handler.setRequest(request);
            if (handler.canHandle()) {
                return handler;
            }
        }
        return null;
    }

    // Decodes a string from encodedTable, reading from the given offset.
    private static String decodeString(int key, int offset, int length) {
        int current = 21462 - key * 21347;
        short[] table = encodedTable;
        int index = offset + 4;
        int size = length + 5;
        char[] chars = new char[size];
        int last = size - 1;
        int pos;
        if (table == null) {
            pos = 0;
            current = -last + current + 13926;
        } else {
            pos = 0;
        }
        while (true) {
            index++;
            chars[pos] = (char) current;
            if (pos == last) {
                return new String(chars);
            }
            pos++;
            current = -table[index] + current + 13926;
        }
    }
}
