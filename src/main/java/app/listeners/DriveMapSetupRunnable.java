/*
 * First step of rendering one drive onto the activity's hidden map for a static snapshot. It
 * clears the map, draws start and end markers and the route polyline, and fits the camera to the
 * drive's bounds. It then posts a HiddenMapSnapshotRunnable with the same observer, disposable,
 * drive id and latch to the activity's handler, half a second later. If any step throws, it logs
 * the error, releases the latch and reports to the observer unless the subscription is disposed.
 */
package app.listeners;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TabActivity;
import com.talvario.sdk.CLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public final class DriveMapSetupRunnable implements Runnable {

    public final TabActivity owner;
    public final String logTag;
    public final String driveId;
    public final LatLng startLatLng;
    public final LatLng endLatLng;
    public final PolylineOptions polylineOptions;
    public final LatLngBounds bounds;
    public final Disposable disposable;
    public final Observer observer;
    /**
     * Passed on to the snapshot step on success; counted down here only when setup throws.
     */
    public final CountDownLatch latch;

    public DriveMapSetupRunnable(TabActivity owner, String logTag, String driveId, LatLng startLatLng, LatLng endLatLng, PolylineOptions polylineOptions, LatLngBounds bounds, Disposable disposable, Observer observer, CountDownLatch latch) {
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
            // The same hidden map is reused, so clearing removes markers and lines from any
            // earlier drive.
            owner.mHiddenMapForStatic.clear();
            owner.mHiddenMapForStatic.addMarker((new MarkerOptions()).position(startLatLng).icon(owner.getIcon(R.drawable.map_marker_start)));
            owner.mHiddenMapForStatic.addMarker((new MarkerOptions()).position(endLatLng).icon(owner.getIcon(R.drawable.map_marker_end)));
            Objects.requireNonNull(owner.mHiddenMapForStatic.addPolyline(polylineOptions), "null reference");
            // 30 is the padding in pixels between the bounds and the map's edges.
            owner.mHiddenMapForStatic.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
            // The 500 ms delay lets the camera move and drawing settle before the snapshot is
            // requested.
            owner.getHandler().postDelayed(new HiddenMapSnapshotRunnable(owner, disposable, observer, driveId, logTag, latch), 500L);
        } catch(Throwable t) {
            CLog.e(logTag, "Error getting snapshot for drive id: " + driveId, t);
            // Release the latch so anything waiting on it can continue, since no snapshot will
            // follow.
            latch.countDown();
            // Once disposed, the downstream no longer accepts events, so onError is skipped.
            if (!disposable.isDisposed()) {
                observer.onError(t);
            }
        }
    }

}
