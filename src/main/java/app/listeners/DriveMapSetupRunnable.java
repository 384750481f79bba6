package app.listeners;

import android.os.RemoteException;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TabActivity$4;
import com.talvario.sdk.CLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import g.b.b0.a_2;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * Draws one drive on the owner's hidden map and schedules its snapshot; on success the latch is
 * handed on, not counted down here.
 */
public final class DriveMapSetupRunnable implements Runnable {

    public final TabActivity$4 owner;
    public final String logTag;
    public final String driveId;
    public final LatLng startLatLng;
    public final LatLng endLatLng;
    public final PolylineOptions polylineOptions;
    public final LatLngBounds bounds;
    public final a_2 disposable;
    public final g.b.t observer;
    public final CountDownLatch latch;

    public DriveMapSetupRunnable(TabActivity$4 owner, String logTag, String driveId, LatLng startLatLng, LatLng endLatLng, PolylineOptions polylineOptions, LatLngBounds bounds, a_2 disposable, g.b.t observer, CountDownLatch latch) {
        this.owner = owner;
        this.logTag = logTag;
        this.driveId = driveId;
        this.startLatLng = startLatLng;
        this.endLatLng = endLatLng;
        this.polylineOptions = polylineOptions;
        this.bounds = bounds;
        this.disposable = disposable;
        this.observer = observer;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            CLog.d(logTag, "Updating map for drive id: " + driveId);
            try {
                // Clearing first keeps a previous drive's markers and line off this snapshot.
                owner.this$0.mHiddenMapForStatic.a.clear();
            } catch (RemoteException e) {
                // Wrapped as unchecked so the outer catch treats it like any other failure.
                throw new RuntimeRemoteException(e);
            }
            owner.this$0.mHiddenMapForStatic.a((new MarkerOptions()).position(startLatLng).icon(owner.this$0.getIcon(R.drawable.map_marker_start)));
            owner.this$0.mHiddenMapForStatic.a((new MarkerOptions()).position(endLatLng).icon(owner.this$0.getIcon(R.drawable.map_marker_end)));
            try {
                Objects.requireNonNull(owner.this$0.mHiddenMapForStatic.a.P0(polylineOptions), "null reference");
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            }
            owner.this$0.mHiddenMapForStatic.e(d.g.a.c.d.n.k_2.T0(bounds, 30));
            // The snapshot request runs 500 ms later on the owner's handler.
            owner.this$0.getHandler().postDelayed(new HiddenMapSnapshotRunnable(owner, disposable, observer, driveId, logTag, latch), 500L);
        } catch(Throwable t) {
            CLog.e(logTag, "Error getting snapshot for drive id: " + driveId, t);
            // Counted down before onError so a thread waiting on the latch is released even on
            // failure; onError is skipped once disposed.
            latch.countDown();
            if (!disposable.isDisposed()) {
                observer.onError(t);
            }
        }
    }

}
