/*
 * Tests the request pipeline of RequestDispatcher. Request listeners run first and may cancel;
 * then handlers in the container are each given the request, and the first whose canHandle is true
 * handles it. Response listeners follow, then result listeners, while the RequestStore records
 * whether a request was begun and completed. setUp wires the listeners so that events logs the
 * order of the events and last keeps the latest result event; process returns null when no result
 * event fired.
 */
package com.telridor.tgmc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;

public class RequestDispatcherTest {
    /**
     * Holds one line per event, in the order fired, across all requests of a test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Reset by process, so it stays null when a request is cancelled before any result.
     */
    private ResultEvent last;
    private Container container;
    private RequestDispatcher dispatcher;
    private RequestStore store;

    /** Accepts requests with one name, records the requests it is given and runs body. */
    static class FakeHandler implements RequestHandler {
        /**
         * Records every request offered, including ones the handler then rejects, so the tests can
         * see which handlers were asked.
         */
        final List<Request> given = new ArrayList<>();
        final String name;
        final Callable<HandlerResult> body;

        FakeHandler(String name, Callable<HandlerResult> body) {
            this.name = name;
            this.body = body;
        }

        public void setRequest(Request request) {
            given.add(request);
        }

        public boolean canHandle() {
            // Looks only at the latest request given, so setRequest must come before canHandle.
            return name.equals(given.get(given.size() - 1).getName());
        }

        public HandlerResult handle() throws Exception {
            return body.call();
        }
    }

    @Before
    public void setUp() {
        container = new Container();
        // The store is added after the dispatcher and injected into it then.
        dispatcher = container.add(new RequestDispatcher());
        container.add(new RequestStore());
        store = container.get(RequestStore.class);
        dispatcher.addRequestListener((s, e) -> events.add("request " + e.getRequest().getName()));
        dispatcher.addResponseListener((s, e) -> events.add("response " + e.getRequest().getName()));
        dispatcher.addResultListener((s, e) -> {
            events.add("result " + e.getRequest().getName());
            last = e;
        });
    }

    private FakeHandler handler(String name, ResultStatus status, Object value) {
        // Handlers join the container in the order created, which is the order the dispatcher asks
        // them.
        return container.add(new FakeHandler(name, () -> new HandlerResult(status, value)));
    }

    private ResultEvent process(Request request) {
        last = null;
        dispatcher.process(request);
        return last;
    }

    @Test
    public void handledRequestFiresRequestResponseResultAndCompletesOnlyOnSuccess() {
        handler("greet", ResultStatus.Success, "hi");
        handler("deny", ResultStatus.Failure, "no");
        Request request = () -> "greet";
        ResultEvent result = process(request);
        assertEquals(Arrays.asList("request greet", "response greet", "result greet"), events);
        assertSame(request, result.getRequest());
        assertEquals(ResultStatus.Success, result.getStatus());
        assertEquals("hi", result.getResult().getValue());
        // A Success result marks the request completed; a Failure below leaves it begun but not
        // completed.
        assertTrue(store.isBegun(request) && store.isCompleted(request));
        Request denied = () -> "deny";
        assertEquals(ResultStatus.Failure, process(denied).getStatus());
        assertTrue(store.isBegun(denied) && !store.isCompleted(denied));
    }

    @Test
    public void cancelledRequestStopsEverythingElse() {
        FakeHandler greet = handler("greet", ResultStatus.Success, "hi");
        // This listener is added after the recording one, so "request greet" is still logged
        // before the cancel.
        dispatcher.addRequestListener((s, e) -> e.cancel());
        Request request = () -> "greet";
        assertNull(process(request));
        assertEquals(Arrays.asList("request greet"), events);
        // A cancelled request is neither begun nor completed in the store, and no handler is
        // offered it.
        assertFalse(store.isBegun(request) || store.isCompleted(request));
        assertTrue(greet.given.isEmpty());
    }

    @Test
    public void unsupportedRequestGetsNotSupportWithEmptyResult() {
        Request request = () -> "unknown";
        ResultEvent none = process(request); // no handler at all
        handler("greet", ResultStatus.Success, "hi");
        ResultEvent rejected = process(request); // only a rejecting handler
        for (ResultEvent result : Arrays.asList(none, rejected)) {
            // With no handler, or with only rejecting ones, the status is NotSupport and the
            // result is an empty HandlerResult, not null.
            assertEquals(ResultStatus.NotSupport, result.getStatus());
            assertNotNull(result.getResult());
            assertNull(result.getResult().getStatus());
            assertNull(result.getResult().getValue());
        }
        assertTrue(store.isBegun(request) && !store.isCompleted(request));
        // The response event still fires for a request no handler takes.
        assertEquals("response unknown", events.get(1));
    }

    @Test
    public void firstAcceptingHandlerInContainerOrderWins() {
        FakeHandler rejecting = handler("other", ResultStatus.Success, "other");
        FakeHandler first = handler("greet", ResultStatus.Success, "first");
        FakeHandler second = handler("greet", ResultStatus.Success, "second");
        Request request = () -> "greet";
        assertEquals("first", process(request).getResult().getValue());
        // The rejecting handler was asked before first accepted, and second was never asked, so
        // the search stops at the first acceptor.
        assertEquals(Arrays.asList(request), rejecting.given);
        assertEquals(Arrays.asList(request), first.given);
        assertTrue(second.given.isEmpty());
    }

    @Test
    public void throwingOrNullReturningHandlerGivesExceptionAndIsLogged() {
        // A handler that throws, or returns null, gives status Exception and a null result, and it
        // leaves the request begun but not completed.
        container.add(new FakeHandler("fail", () -> {
            throw new IllegalStateException("boom");
        }));
        container.add(new FakeHandler("null", () -> null));
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is captured with autoflush so the logged stack traces can be searched, and it
        // is restored in finally even if an assertion fails.
        System.setErr(new PrintStream(captured, true));
        try {
            for (String name : Arrays.asList("fail", "null")) {
                Request request = () -> name;
                ResultEvent result = process(request);
                assertEquals(ResultStatus.Exception, result.getStatus());
                assertNull(result.getResult());
                assertTrue(store.isBegun(request) && !store.isCompleted(request));
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("IllegalStateException: boom"));
        // The null return shows up in the log as a NullPointerException.
        assertTrue(captured.toString().contains("NullPointerException"));
    }
}
