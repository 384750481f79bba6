/*
 * Builds the whole info window for a tapped trip marker and records that marker as the activity's
 * currentMarker, which the feedback dialog later reads. The window shows the marker title and
 * snippet and a feedback link that opens the activity's feedback dialog. When the sans typeface
 * flag is on and the customer is one of two types, it also shows a points line, found by matching
 * the marker against the task's issues and its speeding and distraction markers.
 */
package com.talvario.ixviria.app;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class TripMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final TripDetailActivity.LoadMapTask task;

    public TripMarkerInfoWindowAdapter(TripDetailActivity.LoadMapTask task) {
        this.task = task;
    }

    @Override
    public View getInfoWindow(final Marker currentMarker) {
        TripDetailActivity activity = task.activity;
        activity.currentMarker = currentMarker;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        TripDetailActivity.DisplayIssue issue = null;
        View view = inflater.inflate(R.layout.map_marker_info_window, null);
        TextView titleView = (TextView) view.findViewById(R.id.infowindow_title);
        titleView.setText(currentMarker.getTitle());
        TextView descriptionView = (TextView) view.findViewById(R.id.infowindow_description);
        // A null or empty snippet hides the description line rather than leaving a blank row.
        if (currentMarker.getSnippet() != null && !currentMarker.getSnippet().isEmpty()) {
            descriptionView.setText(currentMarker.getSnippet());
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        TextView feedbackView = (TextView) view.findViewById(R.id.infowindow_feedback);
        // Start and end markers never offer feedback
        if (task.activity.getResources().getBoolean(R.bool.enableMapFeedback)
                && !task.activity.getString(R.string.mapTripStart).equals(currentMarker.getTitle())
                && !task.activity.getString(R.string.mapTripEnd).equals(currentMarker.getTitle())) {
            // The click handler checks foreground state again because the tap can come after the
            // window was built; only then are the marker's position, title and snippet stored in
            // mapFeedbackMarker before the dialog opens.
            feedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TripDetailActivity activity = TripMarkerInfoWindowAdapter.this.task.activity;
                    if (activity.mIsForeground) {
                        activity.mapFeedbackMarker = new MapFeedbackMarker(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude, currentMarker.getTitle(), currentMarker.getSnippet());
                        TripMarkerInfoWindowAdapter.this.task.activity.showFeedbackDialog();
                    } else {
                        CLog.e("TripDetailActivity", "Cannot launch MapFeedbackFragment when not in foreground");
                    }
                }
            });
            // The link is shown only if the activity was in the foreground when the window was
            // built.
            feedbackView.setVisibility(task.activity.mIsForeground ? View.VISIBLE : View.GONE);
        } else {
            feedbackView.setVisibility(View.GONE);
        }
        // For these two customer types the feedback link is always hidden and all text uses the
        // sans typeface.
        if (task.activity.getResources().getBoolean(R.bool.useSansTypeface)
                && (task.activity.mModel.getAccountManager().getCustomerType() == CustomerType.LANTETRA
                || task.activity.mModel.getAccountManager().getCustomerType() == CustomerType.VITALITY_ACTIVE)) {
            feedbackView.setVisibility(View.GONE);
            TextView pointsView = (TextView) view.findViewById(R.id.infowindow_points);
            Typeface sansTypeface = FontUtils.getSansTypeface(DwApplication.getApplication());
            pointsView.setTypeface(sansTypeface);
            titleView.setTypeface(sansTypeface);
            descriptionView.setTypeface(sansTypeface);
            // Look the marker up among the issues first, then among the speeding and distraction markers
            for (TripDetailActivity.DisplayIssue candidate : task.issues) {
                // Markers are compared with task.isMarkerEquals rather than by reference.
                if (task.isMarkerEquals(candidate.marker, currentMarker)) {
                    issue = candidate;
                    break;
                }
            }
            if (issue == null) {
                for (TripDetailActivity.DisplayIssue candidate : task.allSpeedingDistractionMarkers) {
                    if (task.isMarkerEquals(candidate.marker, currentMarker)) {
                        issue = candidate;
                        break;
                    }
                }
            }
            // A penalty of -1.0 hides the points line; 0.0 shows the perfect-score text in
            // perfectTextColor and returns early.
            if (issue != null && issue.penalty != -1.0) {
                pointsView.setVisibility(View.VISIBLE);
                if (issue.penalty == 0.0) {
                    pointsView.setText(R.string.trip_score_perfect);
                    pointsView.setTextColor(task.activity.perfectTextColor);
                    return view;
                }
                // Any other penalty is formatted as points deducted; for example, a penalty of 2.5
                // passes Double 2.5 into trip_score_points_deducted, coloured with
                // pointDeductedTextColor.
                pointsView.setText(DwApplication.getApplication().getLocalizedContext()
                        .getString(R.string.trip_score_points_deducted, Double.valueOf(issue.penalty)));
                pointsView.setTextColor(task.activity.pointDeductedTextColor);
            }
            return view;
        }
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
