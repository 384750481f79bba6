/*
 * Starts a map data load for a trip when its map is ready. Any task still held in the activity's
 * loadMapTask is first cancelled with interruption. A new LoadMapTask for this trip then replaces
 * it and is executed, so the activity holds only the latest task.
 */
package app.listeners;

import android.os.AsyncTask;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.sdk.types.ProcessedTripSummary;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class TripMapLoadListener implements OnMapReadyCallback {
    public final TripDetailActivity activity;
    public final ProcessedTripSummary trip;

    public TripMapLoadListener(TripDetailActivity tripDetailActivity, ProcessedTripSummary processedTripSummary) {
        this.activity = tripDetailActivity;
        this.trip = processedTripSummary;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        TripDetailActivity tripDetailActivity = this.activity;
        ProcessedTripSummary processedTripSummary = this.trip;
        AsyncTask asyncTask = tripDetailActivity.loadMapTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        tripDetailActivity.loadMapTask = tripDetailActivity.new LoadMapTask(processedTripSummary);
        tripDetailActivity.loadMapTask.execute(new Void[0]);
    }
}
