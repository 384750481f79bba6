package com.talvario.ixviria.app;

import android.graphics.Bitmap;

import com.talvario.sdk.CLog;

import d.g.a.c.i.b_2;

import g.b.b0.a_2;
import g.b.t;

import java.util.concurrent.CountDownLatch;

/**
 * Delivers one map snapshot to the request's observer and counts down the latch that the
 * static-map worker waits on, after both success and failure.
 */
public class MapSnapshotCallback implements b_2.f_2 {
    public final TabActivity owner;
    public final a_2 onCancelNotifier;
    public final t resultHandler;
    public final String driveId;
    public final String tag;
    public final CountDownLatch latch;

    public MapSnapshotCallback(final TabActivity owner, final a_2 onCancelNotifier, final t resultHandler, String driveId, String tag, CountDownLatch latch) {
        this.owner = owner;
        this.onCancelNotifier = onCancelNotifier;
        this.resultHandler = resultHandler;
        this.driveId = driveId;
        this.tag = tag;
        this.latch = latch;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {

        try {
            if (bitmap == null) {
                if (!onCancelNotifier.isDisposed()) {
                    resultHandler.onError(new NullPointerException("Error getting map thumbnail for drive id: " + driveId));
                }
            } else {
                CLog.d(tag, "New snapshot for drive id: " + driveId);
                // Cached under the drive id even when the observer has been disposed, so the next
                // request for that drive is answered from the cache.
                owner.mCache.b(driveId, bitmap);
                if (!onCancelNotifier.isDisposed()) {
                    resultHandler.onNext(bitmap);
                    resultHandler.onComplete();
                }
            }

        } catch (Throwable e) {
            try {
                if (!onCancelNotifier.isDisposed()) {
                    try {
                        resultHandler.onError(e);
                    } catch (Error e2) {
                        // that really shouldn't happen
                        CLog.e(tag, "Error calling onError for drive id: " + driveId, e);
                    }
                } else {
                    CLog.e(tag, "Error applying snapshot for drive id: " + driveId, e);
                }
            } catch (Throwable e2) {
                // If handling the error throws, the latch is still released before rethrowing, so
                // the worker does not wait out the full timeout.
                latch.countDown();
                throw e2;
            }
        }
        latch.countDown();
    }
}
