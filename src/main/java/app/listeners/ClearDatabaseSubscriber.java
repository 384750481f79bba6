/*
 * RxJava subscribe body that wipes every table of the app's database when the observable is
 * subscribed to.
 */
package app.listeners;

import com.talvario.ixviria.app.DwApp;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ClearDatabaseSubscriber implements ObservableOnSubscribe {

    public final DwApp app;

    @Override
    public final void subscribe(ObservableEmitter emitter) {
        // The work runs on the subscribing thread or on the scheduler chosen with subscribeOn. The
        // emitter is left untouched.
        this.app.getAppDatabase().clearAllTables();
    }
}
