package app.listeners;

import android.os.RemoteException;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.sdk.types.MapFeedbackCamera;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import d.g.a.c.i.b_2;

import java.util.List;

/**
 * When the map is ready, builds a feedback request from the camera, one marker, the distance and
 * the comment, then sends it.
 */
public final class TripDetailMapReadyListener implements d.g.a.c.i.e_2 {
    public final TripDetailActivity activity;
    public final String distance;
    public final String comment;

    public TripDetailMapReadyListener(TripDetailActivity tripDetailActivity, String distance, String comment) {
        this.activity = tripDetailActivity;
        this.distance = distance;
        this.comment = comment;
    }

    @Override // d.g.a.c.i.e_2
    public final void onMapReady(b_2 googleMap) {
        TripDetailActivity tripDetailActivity = this.activity;
        String distanceText = this.distance;
        String commentText = this.comment;
        List<d.g.a.c.i.i.b_2> list = tripDetailActivity.googleMapMarkers;
        MapFeedbackMarker mapFeedbackMarker;
        // The first stored marker wins. With no markers, the activity's mapFeedbackMarker is used,
        // and it may itself be null.
        if (list != null && list.size() > 0) {
            d.g.a.c.i.i.b_2 firstMarker = tripDetailActivity.googleMapMarkers.get(0);
            mapFeedbackMarker = new MapFeedbackMarker(firstMarker.a().a, firstMarker.a().b_4, firstMarker.c(), firstMarker.b());
            firstMarker.c();
        } else {
            mapFeedbackMarker = null;
        }
        MapFeedbackMarker feedbackMarker = mapFeedbackMarker == null ? tripDetailActivity.mapFeedbackMarker : mapFeedbackMarker;
        CameraPosition cameraPosition;
        try {
            // The checked RemoteException is rethrown as the unchecked RuntimeRemoteException.
            cameraPosition = googleMap.a.L();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        LatLng cameraLatLng = cameraPosition.a;
        MapFeedbackCamera mapFeedbackCamera = new MapFeedbackCamera(cameraLatLng.a, cameraLatLng.b_4, cameraPosition.b_4);
        // Empty text counts as 0. Text that is not a number throws NumberFormatException.
        double distanceValue = 0.0d;
        if (!distanceText.isEmpty()) {
            distanceValue = Double.parseDouble(distanceText);
        }
        // A distance given in miles is sent in kilometres.
        if (tripDetailActivity.isMilesPreferred()) {
            // For example, 10 miles becomes 16.09344.
            distanceValue *= 1.609344d;
        }
        // mProcessedTripSummary and mLastIssueShown must be set, or this throws.
        MapFeedbackRequest mapFeedbackRequest = new MapFeedbackRequest(tripDetailActivity.mProcessedTripSummary.driveId, tripDetailActivity.mLastIssueShown.eventType, distanceValue, tripDetailActivity.isMilesPreferred(), commentText, mapFeedbackCamera, feedbackMarker);
        // No callback is given, so the outcome is not observed here.
        tripDetailActivity.mModel.getSupportManager().mapFeedbackRequest(mapFeedbackRequest, null);
    }
}
