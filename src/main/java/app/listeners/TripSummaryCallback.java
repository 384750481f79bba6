/*
 * Callback that receives a processed trip summary for the dashboard and uses its score to show or
 * hide the tag linking warning.
 */
package app.listeners;

import com.talvario.ixviria.app.DashboardFragment;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.ProcessedTripSummary;

public final class TripSummaryCallback implements Callback {
    public final DashboardFragment fragment;

    @Override
    public final void post(Object obj) {
        ProcessedTripSummary summary = (ProcessedTripSummary) obj;
        // A score of zero or below shows the warning. A positive score hides it and saves
        // ENABLE_TAG_SKIPPED as true. Example: 0.0 shows the warning, 0.1 hides it.
        if (summary.score <= 0.0F) {
            fragment.permissionCardManager.displayTagLinkingWarning(true, true);
        } else {
            fragment.permissionCardManager.displayTagLinkingWarning(false, false);
            fragment.putSharedPreference("ENABLE_TAG_SKIPPED", true, "DashboardFragment");
        }
    }

    public TripSummaryCallback(DashboardFragment dashboardFragment) {
        this.fragment = dashboardFragment;
    }
}
