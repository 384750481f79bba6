/*
 * Handles a tap on a trip map marker. It searches the task's issue list first and, if no issue
 * owns the marker, the speeding and distraction marker list, then shows the first match through
 * the task. Whether or not a match is found, the camera moves to the tapped marker and the
 * center-map button appears. Returning false leaves the map's default marker handling in place.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.MapEventType;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class MapMarkerClickListener implements GoogleMap.OnMarkerClickListener {

    public final TripDetailActivity.LoadMapTask task;
    public final GoogleMap map;

    @Override
    public final boolean onMarkerClick(Marker marker) {
        CLog.v("TripDetailActivity", "onShowMarker");
        // look the tapped marker up among the trip issues first
        Iterator<TripDetailActivity.DisplayIssue> iterator = task.issues.iterator();
        TripDetailActivity.DisplayIssue shownIssue;
        boolean found;
        while(true) {
            if(!iterator.hasNext()) {
                shownIssue = null;
                found = false;
                break;
            }

            TripDetailActivity.DisplayIssue candidate = iterator.next();
            // Markers are compared through the task's isMarkerEquals, and the loop stops at the
            // first match. If two issues share a marker, only the earlier one is shown.
            if(task.isMarkerEquals(candidate.marker, marker)) {
                task.showIssue(candidate);
                found = true;
                shownIssue = candidate;
                break;
            }
        }

        // then among the speeding and distraction markers
        if(!found) {
            // Reached only when no trip issue matched. The same iterator variable is reused for
            // the second list.
            iterator = task.allSpeedingDistractionMarkers.iterator();

            while(true) {
                if(!iterator.hasNext()) {
                    // found stays false on this path. A null shownIssue means neither list held
                    // the marker.
                    shownIssue = null;
                    break;
                }

                TripDetailActivity.DisplayIssue displayIssue = iterator.next();
                if(task.isMarkerEquals(displayIssue.marker, marker)) {
                    task.showIssue(displayIssue);
                    shownIssue = displayIssue;
                    break;
                }
            }
        }

        // Runs whether or not a match was found, using the tapped marker's position.
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        task.activity.mCenterMapButton.setVisibility(View.VISIBLE);
        if(shownIssue != null) {
            MapEventType type = MapEventType.SPEEDING;
        }

        // false lets the map also run its default marker behaviour, such as showing the marker's
        // info window.
        return false;
    }

}
