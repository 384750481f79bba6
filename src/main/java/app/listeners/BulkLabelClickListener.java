/*
 * Starts bulk labelling from the trip list. It records the label dialog as shown if no time was
 * given, hides the hint, logs a tap event and calls the fragment's edit handler.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripListFragment;

import java.util.Date;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class BulkLabelClickListener implements View.OnClickListener {

    public final TripListFragment fragment;
    public final Date labelDialogTime;

    @Override
    public final void onClick(View view) {
        // labelDialogTime is fixed when the listener is built. A null value means no time was
        // stored, so the adapter records one; a non-null value skips that call.
        if (labelDialogTime == null) {
            fragment.mAdapter.setShowedLabelDialogTime();
        }
        fragment.mHint.setVisibility(View.GONE);
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home,
                R.string.analytics_action_tap, "Bulk-Label-Trip-Start", 0);
        fragment.onEditClick();
    }
}
