/*
 * Click handler for a trip summary control. It logs a tap analytics event labelled Backward-Trips,
 * then moves the trip detail activity by calling its swipe-left handler.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class BackwardTripsClickListener implements View.OnClickListener {

    public final TripDetailActivity activity;

    @Override
    public final void onClick(View view) {
        TripDetailActivity tripActivity = this.activity;
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary
                , R.string.analytics_action_tap, "Backward-Trips", 0);
        // A tap here takes the same path as the activity's own swipe-left handling.
        tripActivity.onSwipeLeft();
    }
}
