/*
 * Builds and sends map feedback for the issue last shown on a trip, once its map is ready. It
 * combines the current camera position, a marker, and the typed distance and comment into a
 * MapFeedbackRequest. The support manager sends that request with a null callback.
 */
package app.listeners;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.sdk.types.MapFeedbackCamera;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public final class TripDetailMapReadyListener implements OnMapReadyCallback {
    public final TripDetailActivity activity;
    public final String distance;
    public final String comment;

    public TripDetailMapReadyListener(TripDetailActivity tripDetailActivity, String distance, String comment) {
        this.activity = tripDetailActivity;
        this.distance = distance;
        this.comment = comment;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        TripDetailActivity tripDetailActivity = this.activity;
        String distanceText = this.distance;
        String commentText = this.comment;
        List<Marker> list = tripDetailActivity.googleMapMarkers;
        MapFeedbackMarker mapFeedbackMarker;
        // The first entry of googleMapMarkers supplies the marker when that list is non-empty. A
        // null or empty list falls back to the activity's mapFeedbackMarker.
        if (list != null && list.size() > 0) {
            Marker firstMarker = tripDetailActivity.googleMapMarkers.get(0);
            mapFeedbackMarker = new MapFeedbackMarker(firstMarker.getPosition().latitude, firstMarker.getPosition().longitude, firstMarker.getTitle(), firstMarker.getSnippet());
            firstMarker.getTitle();
        } else {
            mapFeedbackMarker = null;
        }
        MapFeedbackMarker feedbackMarker = mapFeedbackMarker == null ? tripDetailActivity.mapFeedbackMarker : mapFeedbackMarker;
        CameraPosition cameraPosition;
        cameraPosition = googleMap.getCameraPosition();
        LatLng cameraLatLng = cameraPosition.target;
        // The camera is captured at the moment the map is ready, giving its target latitude,
        // longitude and zoom.
        MapFeedbackCamera mapFeedbackCamera = new MapFeedbackCamera(cameraLatLng.latitude, cameraLatLng.longitude, cameraPosition.zoom);
        double distanceValue = 0.0d;
        // An empty distance counts as 0.0. Any other text must parse as a double, or parseDouble
        // throws NumberFormatException.
        if (!distanceText.isEmpty()) {
            distanceValue = Double.parseDouble(distanceText);
        }
        // A distance given in miles is sent in kilometres.
        if (tripDetailActivity.isMilesPreferred()) {
            // 1.609344 is kilometres per mile, so an entry of 10 becomes 16.09344.
            distanceValue *= 1.609344d;
        }
        // The miles flag is still sent alongside the converted distance.
        MapFeedbackRequest mapFeedbackRequest = new MapFeedbackRequest(tripDetailActivity.mProcessedTripSummary.driveId, tripDetailActivity.mLastIssueShown.eventType, distanceValue, tripDetailActivity.isMilesPreferred(), commentText, mapFeedbackCamera, feedbackMarker);
        tripDetailActivity.mModel.getSupportManager().mapFeedbackRequest(mapFeedbackRequest, null);
    }
}
