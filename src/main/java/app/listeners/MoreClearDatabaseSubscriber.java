/*
 * RxJava subscribe body that clears all tables of the database reached through the More fragment's
 * host activity. Nothing is sent to the emitter.
 */
package app.listeners;

import com.talvario.ixviria.app.MoreFragment;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class MoreClearDatabaseSubscriber implements ObservableOnSubscribe {

    public final MoreFragment fragment;

    @Override
    public final void subscribe(ObservableEmitter emitter) {
        this.fragment.mActivity.getAppDatabase().clearAllTables();
    }
}
