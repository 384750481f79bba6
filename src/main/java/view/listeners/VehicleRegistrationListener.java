package view.listeners;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.sdk.types.Vehicle;

/**
 * Positive-button handler of the registration dialog. It reads the text typed into the dialog and
 * stores it as the vehicle's registration. The changed vehicle is then passed to the adapter's
 * edit listener, if one is set, and the dialog is closed.
 */
public final class VehicleRegistrationListener implements DialogInterface.OnClickListener {
    public final VehiclesAdapter adapter;
    /**
     * The dialog's layout view; it must contain the tagLinkDialogEditText field, or the text
     * lookup fails.
     */
    public final View view;
    public final Vehicle vehicle;

    public VehicleRegistrationListener(VehiclesAdapter adapter, View view, Vehicle vehicle) {
        this.adapter = adapter;
        this.view = view;
        this.vehicle = vehicle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final VehiclesAdapter adapter = this.adapter;
        View dialogLayout = this.view;
        Vehicle vehicle = this.vehicle;

        EditText editText = (EditText)dialogLayout.findViewById(R.id.tagLinkDialogEditText);
        String registration = editText.getText().toString();
        // The vehicle object is changed in place even when no listener is set. An empty field
        // stores an empty string.
        vehicle.registration = registration;
        VehiclesAdapter.EditVehicleListener listener = adapter.listener;
        if(listener != null) {
            listener.onEdit(vehicle);
        }
        // The dialog closes after the listener has run, whether or not a listener was set.
        dialog.dismiss();
    }
}
