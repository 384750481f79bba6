package com.talvario.ixviria.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.R;
import com.google.android.gms.maps.GoogleMap;

public class StaticMapTouchListener implements View.OnTouchListener {
    public final TripDetailActivity.LoadMapTask this$1;
    public final GoogleMap val$googleMap;

    public StaticMapTouchListener(TripDetailActivity.LoadMapTask task, GoogleMap googleMap) {
        this$1 = task;
        val$googleMap = googleMap;
    }

    /**
     * Only the first tap on the static map enters interactive mode and shows an issue; every tap
     * shows the centre button. Returning false leaves the event to the map.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Map-Static", 0);
        if (!this$1.this$0.mIsInteractiveMode) {
            this$1.this$0.enableGestures(500L);
            this$1.this$0.startInteractiveMode();
            // 1 is recording, 2 and 3 are not yet scored, 4 is complete; any other state leaves
            // the label unchanged.
            switch (TripDetailActivity.TRIP_STATE_CASES[this$1.trip.tripState.ordinal()]) {
                case 1:
                    this$1.this$0.mEventName.setText(R.string.mapTripRecording);
                    break;
                case 2:
                case 3:
                    this$1.this$0.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case 4:
                    this$1.this$0.mEventName.setText(R.string.mapTripNoEvents);
                    break;
            }
            // Here 8 is View.GONE and 0 is View.VISIBLE. With no issues the arrows, rating and
            // counter are all hidden.
            if (this$1.issues.isEmpty()) {
                this$1.this$0.mNextMarkerLeft.setVisibility(8);
                this$1.this$0.mNextMarkerRight.setVisibility(8);
                this$1.this$0.mCategoryRatingContainer.setVisibility(8);
                this$1.this$0.mEventNumber.setVisibility(8);
            } else {
                // With a single issue there is nothing to step to, so both arrows stay hidden.
                if (this$1.issues.size() == 1) {
                    this$1.this$0.mNextMarkerLeft.setVisibility(8);
                    this$1.this$0.mNextMarkerRight.setVisibility(8);
                } else {
                    this$1.this$0.mNextMarkerLeft.setVisibility(0);
                    this$1.this$0.mNextMarkerRight.setVisibility(0);
                }
                if (!this$1.this$0.mModel.getAccountManager().isTwScoring()) {
                    this$1.this$0.mCategoryRatingContainer.setVisibility(0);
                } else {
                    this$1.this$0.mCategoryRatingContainer.setVisibility(8);
                }
                this$1.this$0.mEventNumber.setVisibility(0);
                // mDisplayIssueIndex must be a valid index into issues, which is non-empty in this
                // branch.
                this$1.showIssue(this$1.issues.get(this$1.mDisplayIssueIndex));
                this$1.zoomToIssue(this$1.issues.get(this$1.mDisplayIssueIndex), val$googleMap);
            }
        }
        this$1.this$0.mCenterMapButton.setVisibility(0);
        return false;
    }
}
