/*
 * Click handler for the latest-trip card that picks one of three outcomes for the trip captured at
 * construction. A trip that fails the qualification check, is not tag-only and has the warning
 * enabled gets a too-short dialog. A tag-only trip that is still recording gets a tag-only info
 * dialog. Every other trip opens the trip screen. The last two paths send the same dashboard tap
 * event labelled Latest-Trip-Tile; the first sends none.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.cards.LatestTripCardManager;
import com.talvario.ixviria.dialog.SimpleDialog;
import com.talvario.ixviria.util.ProcessedTripSummaryUtil;
import com.talvario.ixviria.util.SimpleDialogModel;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;

public final class LatestTripClickListener implements View.OnClickListener {

    public final LatestTripCardManager cardManager;
    public final ProcessedTripSummary trip;
    public final boolean showShortTripWarning;

    public LatestTripClickListener(
            final LatestTripCardManager cardManager,
            final ProcessedTripSummary trip,
            final boolean showShortTripWarning) {
        this.cardManager = cardManager;
        this.trip = trip;
        this.showShortTripWarning = showShortTripWarning;
    }

    @Override
    public final void onClick(final View v) {
        // Checked first, so an unqualified trip with the warning on never reaches analytics or the
        // trip screen. With showShortTripWarning false, the same trip falls through to the later
        // branches.
        if (!ProcessedTripSummaryUtil.isQualifiedTrip(trip) && !trip.tagOnly && showShortTripWarning) {
            SimpleDialogModel model = new SimpleDialogModel();
            model.message = cardManager.mActivity.getString(R.string.trip_too_short);
            model.positiveButton = cardManager.mActivity.getString(R.string.ok);
            // The dialog is built from a model holding only a message and an OK button, and is
            // shown under the tag SimpleDialog.
            SimpleDialog.Companion.newInstance(model)
                    .show(cardManager.mActivity.getSupportFragmentManager(), "SimpleDialog");
        } else if (trip.tagOnly && trip.tripState == TripState.RECORDING) {
            DwApplication.AppAnalyticsSingleton.sendAnalytics(
                    R.string.analytics_category_dashboard,
                    R.string.analytics_action_tap,
                    "Latest-Trip-Tile",
                    0);
            cardManager.mActivity.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
        } else {
            CLog.v(LatestTripCardManager.TAG, "Showing " + trip);
            DwApplication.AppAnalyticsSingleton.sendAnalytics(
                    R.string.analytics_category_dashboard,
                    R.string.analytics_action_tap,
                    "Latest-Trip-Tile",
                    0);
            // Reached by qualified trips, by unqualified trips when the warning is off, and by
            // tag-only trips not recording.
            cardManager.mActivity.openTripActivity(trip);
        }
    }
}
