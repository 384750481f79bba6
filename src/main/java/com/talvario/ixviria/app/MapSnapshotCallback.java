/*
 * Receives the bitmap of a map snapshot, stores it in the owning activity's thumbnail cache under
 * the drive id, and passes the outcome to an RxJava observer unless the observer's Disposable has
 * been disposed. A null bitmap becomes onError with a NullPointerException, and any throwable
 * raised while handling becomes onError, or only a log line once disposed. The latch is counted
 * down exactly once per callback on every exit path, so a thread waiting on it is always released.
 */
package com.talvario.ixviria.app;

import android.graphics.Bitmap;

import com.talvario.sdk.CLog;

import com.google.android.gms.maps.GoogleMap;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.CountDownLatch;

public class MapSnapshotCallback implements GoogleMap.SnapshotReadyCallback {
    public final TabActivity owner;
    public final Disposable onCancelNotifier;
    public final Observer resultHandler;
    public final String driveId;
    public final String tag;
    public final CountDownLatch latch;

    public MapSnapshotCallback(final TabActivity owner, final Disposable onCancelNotifier, final Observer resultHandler, String driveId, String tag, CountDownLatch latch) {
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
                // The cache is filled even when the observer was disposed, so a later request for
                // the same drive id is answered from the cache by TabActivity.requestStaticMap.
                owner.mCache.put(driveId, bitmap);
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
                latch.countDown();
                throw e2;
            }
        }
        latch.countDown();
    }
}
