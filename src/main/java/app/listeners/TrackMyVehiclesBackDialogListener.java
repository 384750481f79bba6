/*
 * Dialog button listener for leaving the vehicle tracking screen.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

public final class TrackMyVehiclesBackDialogListener implements DialogInterface.OnClickListener {
    public final TrackMyVehiclesActivity activity;
    public final boolean exitOnConfirm;

    public TrackMyVehiclesBackDialogListener(TrackMyVehiclesActivity trackMyVehiclesActivity, boolean exitOnConfirm) {
        this.activity = trackMyVehiclesActivity;
        this.exitOnConfirm = exitOnConfirm;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        TrackMyVehiclesActivity trackMyVehiclesActivity = this.activity;
        // Only when built with exitOnConfirm true does the click trigger the activity's
        // onBackPressed. Otherwise the listener takes no action and the screen stays.
        if (this.exitOnConfirm) {
            trackMyVehiclesActivity.onBackPressed();
        }
    }
}
