package com.talvario.sdk.internal.types;

/**
 * Says where the stored messages of one kind of event are posted. Its class name is written to
 * the event's manifest and it is created again by reflection, so subclasses keep a public no-arg
 * constructor.
 */
public abstract class EventMessageAdapter {
    public EventMessageAdapter() {
    }

    /**
     * The backend path, relative to the SDK endpoint, the messages are posted to.
     */
    public abstract String getPath();
}
