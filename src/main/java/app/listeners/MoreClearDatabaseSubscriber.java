package app.listeners;

import com.talvario.ixviria.app.MoreFragment;

import g.b.q;
import g.b.r;

import lombok.RequiredArgsConstructor;

/**
 * Clears every table of the app database each time it is subscribed to.
 */
@RequiredArgsConstructor
public final class MoreClearDatabaseSubscriber implements r {

    public final MoreFragment fragment;

    @Override
    public final void subscribe(q emitter) {
        this.fragment.mActivity.getAppDatabase().clearAllTables();
    }
}
