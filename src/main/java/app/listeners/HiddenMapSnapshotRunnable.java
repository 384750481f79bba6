/*
 * Delayed second step of the hidden map snapshot. When run, it asks the activity's hidden map for
 * a snapshot. The result goes to a MapSnapshotCallback that carries the same owner, disposable,
 * observer, drive id, log tag and latch.
 */
package app.listeners;

import com.talvario.ixviria.app.MapSnapshotCallback;
import com.talvario.ixviria.app.TabActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;

public final class HiddenMapSnapshotRunnable implements Runnable {

    public final TabActivity owner;
    public final Disposable disposable;
    public final Observer observer;

    public final String driveId;
    public final String logTag;
    public final CountDownLatch latch;

   public HiddenMapSnapshotRunnable(TabActivity owner, Disposable disposable, Observer observer, String driveId, String logTag, CountDownLatch latch) {
        this.owner = owner;
        this.disposable = disposable;
        this.observer = observer;
        this.driveId = driveId;
        this.logTag = logTag;
        this.latch = latch;
    }

    @Override
    public void run() {
        MapSnapshotCallback snapshotCallback = new MapSnapshotCallback(owner, disposable, observer, driveId, logTag, latch);
        // The snapshot is delivered asynchronously to the callback, not returned here.
        owner.mHiddenMapForStatic.snapshot(snapshotCallback);
    }

}
