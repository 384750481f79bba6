/*
 * Handles touches on the static trip map. The first touch logs the tap, switches the activity into
 * interactive mode, and fills the event label and issue controls from the task's trip and issue
 * list, then shows and zooms to the current issue. Every touch leaves the centre button visible.
 */
package com.talvario.ixviria.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.R;
import com.google.android.gms.maps.GoogleMap;

public class StaticMapTouchListener implements View.OnTouchListener {
    public final TripDetailActivity.LoadMapTask task;
    public final GoogleMap googleMap;

    public StaticMapTouchListener(TripDetailActivity.LoadMapTask task, GoogleMap googleMap) {
        this.task = task;
        this.googleMap = googleMap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
        // While mIsInteractiveMode is true, this setup is skipped and the touch only shows the
        // centre button.
        if (!task.activity.mIsInteractiveMode) {
            task.activity.enableGestures(500L);
            task.activity.startInteractiveMode();
            // The trip state's ordinal is mapped through TRIP_STATE_CASES; any value other than 1
            // to 4 leaves the label text unchanged.
            switch (TripDetailActivity.TRIP_STATE_CASES[task.trip.tripState.ordinal()]) {
                case 1:
                    task.activity.mEventName.setText(R.string.mapTripRecording);
                    break;
                case 2:
                case 3:
                    task.activity.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case 4:
                    task.activity.mEventName.setText(R.string.mapTripNoEvents);
                    break;
            }
            // With no issues the arrows, rating and counter are all hidden.
            if (task.issues.isEmpty()) {
                task.activity.mNextMarkerLeft.setVisibility(View.GONE);
                task.activity.mNextMarkerRight.setVisibility(View.GONE);
                task.activity.mCategoryRatingContainer.setVisibility(View.GONE);
                task.activity.mEventNumber.setVisibility(View.GONE);
            } else {
                // Navigation arrows appear only when there are at least two issues to step
                // between.
                if (task.issues.size() == 1) {
                    task.activity.mNextMarkerLeft.setVisibility(View.GONE);
                    task.activity.mNextMarkerRight.setVisibility(View.GONE);
                } else {
                    task.activity.mNextMarkerLeft.setVisibility(View.VISIBLE);
                    task.activity.mNextMarkerRight.setVisibility(View.VISIBLE);
                }
                if (!task.activity.mModel.getAccountManager().isTwScoring()) {
                    task.activity.mCategoryRatingContainer.setVisibility(View.VISIBLE);
                } else {
                    task.activity.mCategoryRatingContainer.setVisibility(View.GONE);
                }
                task.activity.mEventNumber.setVisibility(View.VISIBLE);
                // mDisplayIssueIndex picks the issue that is shown and zoomed to, so it must be a
                // valid index into issues, which is non-empty here.
                task.showIssue(task.issues.get(task.mDisplayIssueIndex));
                task.zoomToIssue(task.issues.get(task.mDisplayIssueIndex), googleMap);
            }
        }
        task.activity.mCenterMapButton.setVisibility(View.VISIBLE);
        // Returning false leaves the touch unconsumed, so the view or map beneath still receives
        // it.
        return false;
    }
}
