/*
 * Click listener that passes a tap to the trip detail activity's stopInteractiveMode; all of the
 * behaviour lives in that activity method.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;

public final class StopInteractiveClickListener implements View.OnClickListener {
    public final TripDetailActivity activity;

    @Override
    public final void onClick(View view) {
        activity.stopInteractiveMode();
    }

    public StopInteractiveClickListener(TripDetailActivity tripDetailActivity) {
        this.activity = tripDetailActivity;
    }
}
