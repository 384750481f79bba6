package app.listeners;

import com.talvario.ixviria.app.DwApp;

import g.b.q;
import g.b.r;

import lombok.RequiredArgsConstructor;

/**
 * Clears every table of the app database each time it is subscribed to.
 */
@RequiredArgsConstructor
public final class ClearDatabaseSubscriber implements r {

    public final DwApp.Subscriber subscriber;

    @Override
    public final void subscribe(q emitter) {
        this.subscriber.this$0.getAppDatabase().clearAllTables();
    }
}
