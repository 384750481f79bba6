/*
 * Click listener for the trip recording hint on the trip list. It sends a tap analytics event,
 * hides the hint and opens a dialog that explains trip recording.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripListFragment;

import java.util.Date;

public final class RecordingHintClickListener implements View.OnClickListener {
    public final Date date;
    public final TripListFragment fragment;

    @Override
    public final void onClick(View view) {
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home,
                R.string.analytics_action_tap, "Trip-Record-Popup", 0);
        // With a null date, the adapter records that the recording dialog was shown. A non-null
        // date leaves that record unchanged.
        if (date == null) {
            fragment.mAdapter.setShowedRecordingDialogTime();
        }
        fragment.mHint.setVisibility(View.GONE);
        // The body format gets the app name twice and then the minimum battery level needed to
        // start a trip, so the string resource's placeholders must follow that order.
        fragment.mActivity.showDialog(fragment.getString(R.string.trip_recording_hint_title),
                String.format(fragment.getString(R.string.trip_recording_hint_body),
                fragment.getString(com.talvario.sdk.core.R.string.app_name),
                fragment.getString(com.talvario.sdk.core.R.string.app_name),
                Integer.valueOf(fragment.mModel.getConfiguration().getMinBatteryLevelToStartTrip())), true, false);
    }

    public RecordingHintClickListener(TripListFragment tripListFragment, Date shownDate) {
        this.fragment = tripListFragment;
        this.date = shownDate;
    }
}
