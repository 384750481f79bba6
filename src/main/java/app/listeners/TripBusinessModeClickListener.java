/*
 * Confirm handler for a trip's business or private dialog. It reads the note and the checked radio
 * button, then saves the mode through the trip manager. After that it redraws the trip summary,
 * closes the dialog and refreshes the activity's personal info.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.BusinessModeDialogShowListener;
import com.talvario.sdk.types.ProcessedTripSummary;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TripBusinessModeClickListener implements View.OnClickListener {

    public final BusinessModeDialogShowListener showListener;
    public final EditText noteInput;
    public final ProcessedTripSummary trip;
    public final RadioGroup modeGroup;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        String note = noteInput.getText().toString();
        showListener.activity.mModel.getTripManager()
                .setBusinessPrivateMode(trip.driveId, modeGroup.getCheckedRadioButtonId() == R.id.tripBusinessRadioBusiness, note);
        TripDetailActivity activity = showListener.activity;
        // The summary view is refilled from the same trip object before the dialog closes.
        activity.mTripAdapter.fillView(trip, activity.mTripSummary, null, true, false);
        dialog.dismiss();
        showListener.activity.updatePersonalInfo();
    }
}
