package app.listeners;

import android.os.RemoteException;

import com.talvario.ixviria.app.TabActivity$4;
import com.talvario.ixviria.app.TabActivity$4$2;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import g.b.b0.a_2;

import java.util.concurrent.CountDownLatch;

/**
 * Posted 500 ms after the hidden map is drawn. It only requests the snapshot, passing the
 * observer, latch and disposable on to the callback.
 */
public final class HiddenMapSnapshotRunnable implements Runnable {

    public final TabActivity$4 owner;
    public final a_2 disposable;
    public final g.b.t observer;

    public final String driveId;
    public final String logTag;
    public final CountDownLatch latch;

   public HiddenMapSnapshotRunnable(TabActivity$4 owner, a_2 disposable, g.b.t observer, String driveId, String logTag, CountDownLatch latch) {
        this.owner = owner;
        this.disposable = disposable;
        this.observer = observer;
        this.driveId = driveId;
        this.logTag = logTag;
        this.latch = latch;
    }

    @Override
    public void run() {
        TabActivity$4$2 snapshotCallback = new TabActivity$4$2(owner, disposable, observer, driveId, logTag, latch);
        try {
            owner.this$0.mHiddenMapForStatic.a.U(new d.g.a.c.i.p(snapshotCallback), null);
        } catch (RemoteException e) {
            // RuntimeRemoteException is unchecked, so it escapes run() rather than reaching the
            // observer.
            throw new RuntimeRemoteException(e);
        }
    }

}
