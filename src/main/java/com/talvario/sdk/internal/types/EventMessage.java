package com.talvario.sdk.internal.types;

/**
 * One message of an event (a series of messages sharing an id) to be stored and uploaded in
 * counter order; the last one closes the event.
 */
public interface EventMessage {
    String toJson();

    String getId();

    int getCounter();

    boolean isLast();

    EventMessageAdapter getAdapter();
}
