/*
 * Click listener for the forward control on the trip detail screen: it sends a "Forward-Trips" tap
 * analytics event, then moves on through the activity's swipe-right handler.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;

public final class ForwardClickListener implements View.OnClickListener {
    public final TripDetailActivity activity;

    @Override
    public final void onClick(View view) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary,
                R.string.analytics_action_tap, "Forward-Trips", 0);
        // Reusing onSwipeRight sends a button tap and a swipe gesture down the same path.
        activity.onSwipeRight();
    }

    public ForwardClickListener(TripDetailActivity tripDetailActivity) {
        this.activity = tripDetailActivity;
    }
}
