/*
 * Runnable example that wires a Container with a RequestStore, a RequestDispatcher and two
 * name-matched handlers, then sends four requests through process. The listeners print each
 * request, response and result. The request listener cancels "blocked", so only "request" lines
 * appear for it and the store shows it neither begun nor completed. As the tests show, "greet"
 * ends Success and completed, "fail" ends Exception with no result and a stack trace on
 * System.err, and "unknown" ends NotSupport with an empty result. Here the store is added before
 * the dispatcher, the reverse of the test's order.
 */
package com.telridor.tgmc.example;

import com.telridor.tgmc.Container;
import com.telridor.tgmc.HandlerResult;
import com.telridor.tgmc.Request;
import com.telridor.tgmc.RequestDispatcher;
import com.telridor.tgmc.RequestHandler;
import com.telridor.tgmc.RequestStore;
import com.telridor.tgmc.ResultStatus;
import java.util.concurrent.Callable;

/**
 * Dispatches a few requests and prints every event.
 */
public class DispatcherExample {

    /** Accepts requests with one name and runs the given body for them. */
    static class NamedHandler implements RequestHandler {
        private final String name;
        private final Callable<HandlerResult> body;
        /**
         * Set by setRequest each time a request is offered; canHandle reads it, so it must be set
         * first.
         */
        private Request request;

        NamedHandler(String name, Callable<HandlerResult> body) {
            this.name = name;
            this.body = body;
        }

        public void setRequest(Request request) {
            this.request = request;
        }

        public boolean canHandle() {
            return name.equals(request.getName());
        }

        public HandlerResult handle() throws Exception {
            return body.call();
        }
    }

    public static void main(String[] args) {
        Container container = new Container();
        RequestStore store = container.add(new RequestStore());
        RequestDispatcher dispatcher = container.add(new RequestDispatcher());
        container.add(new NamedHandler("greet", () -> new HandlerResult(ResultStatus.Success, "hello")));
        container.add(new NamedHandler("fail", () -> {
            throw new IllegalStateException("boom");
        }));

        dispatcher.addRequestListener((sender, e) -> {
            System.out.println("request  " + e.getRequest().getName());
            if (e.getRequest().getName().equals("blocked")) {
                e.cancel();
                System.out.println("         cancelled");
            }
        });
        dispatcher.addResponseListener((sender, e) -> System.out.println("response " + e.getRequest().getName()));
        dispatcher.addResultListener((sender, e) -> System.out.println("result   " + e.getRequest().getName()
                + " status=" + e.getStatus()
                + " value=" + (e.getResult() == null ? "(no result)" : e.getResult().getValue())));

        for (String name : new String[] {"greet", "fail", "unknown", "blocked"}) {
            Request request = () -> name;
            dispatcher.process(request);
            System.out.flush();
            // Both streams are flushed so the logged stack trace for "fail" is written out before
            // the store line that follows.
            System.err.flush();
            System.out.println("         begun=" + store.isBegun(request) + " completed=" + store.isCompleted(request));
        }
    }
}
