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

    /**
     * Only the first tap on the static map enters interactive mode and shows an issue; every tap
     * shows the centre button. Returning false leaves the event to the map.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
        if (!task.activity.mIsInteractiveMode) {
            task.activity.enableGestures(500L);
            task.activity.startInteractiveMode();
            // 1 is recording, 2 and 3 are not yet scored, 4 is complete; any other state leaves
            // the label unchanged.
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
            // Here 8 is View.GONE and 0 is View.VISIBLE. With no issues the arrows, rating and
            // counter are all hidden.
            if (task.issues.isEmpty()) {
                task.activity.mNextMarkerLeft.setVisibility(8);
                task.activity.mNextMarkerRight.setVisibility(8);
                task.activity.mCategoryRatingContainer.setVisibility(8);
                task.activity.mEventNumber.setVisibility(8);
            } else {
                // With a single issue there is nothing to step to, so both arrows stay hidden.
                if (task.issues.size() == 1) {
                    task.activity.mNextMarkerLeft.setVisibility(8);
                    task.activity.mNextMarkerRight.setVisibility(8);
                } else {
                    task.activity.mNextMarkerLeft.setVisibility(0);
                    task.activity.mNextMarkerRight.setVisibility(0);
                }
                if (!task.activity.mModel.getAccountManager().isTwScoring()) {
                    task.activity.mCategoryRatingContainer.setVisibility(0);
                } else {
                    task.activity.mCategoryRatingContainer.setVisibility(8);
                }
                task.activity.mEventNumber.setVisibility(0);
                // mDisplayIssueIndex must be a valid index into issues, which is non-empty in this
                // branch.
                task.showIssue(task.issues.get(task.mDisplayIssueIndex));
                task.zoomToIssue(task.issues.get(task.mDisplayIssueIndex), googleMap);
            }
        }
        task.activity.mCenterMapButton.setVisibility(0);
        return false;
    }
}
