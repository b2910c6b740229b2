/*
 * Keeps listeners in a copy-on-write list, so fire walks a snapshot: a listener added during fire
 * is not called for that event.
 */
package com.telridor.tgmc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to its listeners in the order they were added.
 */
public class EventSource<E> {
    private final List<Listener<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener<E> listener) {
        listeners.add(listener);
    }

    /** Calls every listener, in order, with the sender and the event. */
    public void fire(Object sender, E event) {
        for (Listener<E> listener : listeners) {
            // An exception from a listener stops delivery to the rest and reaches the caller of
            // fire.
            listener.onEvent(sender, event);
        }
    }
}
