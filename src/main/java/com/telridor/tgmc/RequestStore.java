/*
 * Records requests in two hash sets, so identity follows equals and hashCode; a Request class
 * without those overrides matches only the same object. Nothing is ever removed, so the sets grow
 * with every recorded request, and complete does not require an earlier begin.
 */
package com.telridor.tgmc;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which requests were begun and which completed. A request that was begun but not
 * completed is in progress.
 */
public class RequestStore {
    private final Set<Request> begun = new HashSet<>();
    private final Set<Request> completed = new HashSet<>();

    public void begin(Request request) {
        begun.add(request);
    }

    public void complete(Request request) {
        completed.add(request);
    }

    /** Whether begin was called for the request (it stays true after completion). */
    public boolean isBegun(Request request) {
        return begun.contains(request);
    }

    public boolean isCompleted(Request request) {
        return completed.contains(request);
    }
}
