/*
 * Click listener for the sort dialog's confirm control. It reads the checked option's label, then
 * either updates the trip list for it or asks for a tag to be linked, and finally closes the
 * dialog.
 */
package app.listeners;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TripListFragment;
import com.talvario.sdk.types.Vehicle;

public final class SortOptionClickListener implements View.OnClickListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final TripListFragment fragment;
    public final RadioGroup radioGroup;

    @Override
    public final void onClick(View view) {
        // An option must be checked. The label is the checked button's text, found through its id
        // and then its child index.
        String selected = ((RadioButton) radioGroup.getChildAt(radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()))))
                .getText().toString();
        Vehicle vehicle = fragment.isVehiclesLinked.get(selected);
        // Trips are updated only for a vehicle whose tag has a link date, or for the all-vehicles
        // label. Any other label, including one with no entry in isVehiclesLinked, opens the
        // link-tag dialog instead.
        if (vehicle != null && vehicle.tagLinkDate != null || selected.equals(fragment.getString(R.string.tripListAllVehicles))) {
            fragment.updateTripsAfterSort(selected);
        } else {
            fragment.showLinkTagDialog(selected);
        }
        // The dialog is dismissed on both paths.
        dialog.dismiss();
    }

    public SortOptionClickListener(TripListFragment tripListFragment, RadioGroup radioGroup, androidx.appcompat.app.AlertDialog sortDialog) {
        this.fragment = tripListFragment;
        this.radioGroup = radioGroup;
        this.dialog = sortDialog;
    }
}
