package app.listeners;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.TripShareSnapshotCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import lombok.RequiredArgsConstructor;

/**
 * Attaches a TripShareSnapshotCallback to the map once the map is ready.
 */
@RequiredArgsConstructor
public final class TripMapReadyCallback implements OnMapReadyCallback {

    public final TripDetailActivity activity;

    @Override
    public final void onMapReady(GoogleMap map) {
        TripShareSnapshotCallback snapshotCallback = new TripShareSnapshotCallback(activity);

        // the map takes a snapshot and hands it to the activity's callback
        map.snapshot(snapshotCallback);
    }
}
