/*
 * Touching the view re-centres the trip map: each touch logs a "Map-Realign" tap and fits the
 * activity's visible bounds to the bounds stored on the task.
 */
package com.talvario.ixviria.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.R;

public class CenterMapTouchListener implements View.OnTouchListener {
    public final TripDetailActivity.LoadMapTask task;

    public CenterMapTouchListener(TripDetailActivity.LoadMapTask task) {
        this.task = task;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive, R.string.analytics_action_tap, "Map-Realign", 0);
        task.activity.setVisibleCoordinateBounds(task.latLngBounds);
        // Returning true consumes the touch, so no other handler receives it.
        return true;
    }
}
