package com.telridor.tgmc;

/**
 * Receives the events fired by an {@link EventSource}.
 */
@FunctionalInterface
public interface Listener<E> {
    /** Called with the object that fired the event and the event itself. */
    void onEvent(Object sender, E event);
}
