/*
 * Click listener that passes a tap straight to the trip event activity's onBackPressed, so the
 * view acts like the system back key.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripEventActivity;

public final class BackButtonListener implements View.OnClickListener {
    public final TripEventActivity activity;

    @Override
    public final void onClick(View v) {
        activity.onBackPressed();
    }

    public BackButtonListener(TripEventActivity tripEventActivity) {
        activity = tripEventActivity;
    }
}
