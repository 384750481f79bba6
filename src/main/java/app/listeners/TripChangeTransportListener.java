/*
 * Click handler for changing a trip's mode of transport on the trip detail screen.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.sdk.types.ProcessedTripSummary;

public final class TripChangeTransportListener implements View.OnClickListener {
    public final TripDetailActivity activity;
    public final ProcessedTripSummary trip;

    public TripChangeTransportListener(TripDetailActivity tripDetailActivity, ProcessedTripSummary processedTripSummary) {
        this.activity = tripDetailActivity;
        this.trip = processedTripSummary;
    }

    @Override
    public final void onClick(View view) {
        TripDetailActivity tripDetailActivity = this.activity;
        ProcessedTripSummary processedTripSummary = this.trip;
        // The analytics tap is recorded with value 0 before the dialog opens. The EditRow bundles
        // this trip with the activity's trip summary and main layout for the single-trip transport
        // dialog, and the true flag is passed through as given.
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Change-Mode-Transport", 0);
        tripDetailActivity.mTripAdapter.showTransportationDialogSingle(new TripAdapter.EditRow(processedTripSummary, tripDetailActivity.mTripSummary, tripDetailActivity.mMainLayout), true);
    }
}
