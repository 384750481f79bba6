/*
 * Shows a long toast on the trip adapter's activity that explains the low-battery indicator on a
 * trip.
 */
package view.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;

public final class LowBatteryInfoListener implements View.OnClickListener {
    public final TripAdapter adapter;

    public LowBatteryInfoListener(TripAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The activity is read at click time, so it is whatever the adapter holds at that moment.
        Activity activity = adapter.mActivity;
        Toast.makeText(activity, activity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
    }
}
