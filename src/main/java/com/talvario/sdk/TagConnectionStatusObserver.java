package com.talvario.sdk;

import com.talvario.sdk.types.TagConnectionStatus;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Tells subscribers whether a tag is connected. TagController reports the connection events; a
 * new subscriber gets the current status at once.
 */
public class TagConnectionStatusObserver {
    private static TagConnectionStatusObserver instance;

    private final BehaviorSubject<TagConnectionStatus> subject =
            BehaviorSubject.createDefault(TagConnectionStatus.DISCONNECTED);

    public static synchronized TagConnectionStatusObserver get() {
        if (instance == null) {
            instance = new TagConnectionStatusObserver();
        }
        return instance;
    }

    public TagConnectionStatus getStatus() {
        return subject.getValue();
    }

    public void subscribe(Observer<TagConnectionStatus> observer) {
        subject.subscribe(observer);
    }

    public void onTagConnected() {
        subject.onNext(TagConnectionStatus.CONNECTED);
    }

    public void onTagDisconnected() {
        subject.onNext(TagConnectionStatus.DISCONNECTED);
    }

    public void onTagLost() {
        subject.onNext(TagConnectionStatus.DISCONNECTED);
    }

    public void onTagError(String error) {
        CLog.w("TagConnectionStatusObserver", "tag error " + error);
        subject.onNext(TagConnectionStatus.DISCONNECTED);
    }

    /**
     * A tag was heard nearby; the connection status changes only when it connects.
     */
    public void onTagSensed(String mac) {
        CLog.i("TagConnectionStatusObserver", "tag sensed " + mac);
    }

    /**
     * The tag asked for its status to be shown: subscribers get the current status again.
     */
    public void onStatusRequested() {
        subject.onNext(subject.getValue());
    }
}
