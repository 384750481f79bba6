/*
 * Shared touch listener that sends one analytics event, in the trips summary category with a swipe
 * action and the label Trip-Score-Summary, when a touch starts on the attached view.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;

public final class TripSummaryTouchListener implements View.OnTouchListener {

    public static final TripSummaryTouchListener instance = new TripSummaryTouchListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        String tag = TripDetailActivity.TAG;
        // Only DOWN matches, so one touch sends one analytics event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(
                    R.string.analytics_category_trips_summary,
                    R.string.analytics_action_swipe,
                    "Trip-Score-Summary",
                    0);
        }
        // Returning false leaves the touch unconsumed, so the view's own touch handling, such as
        // clicks and scrolling, still runs.
        return false;
    }
}
