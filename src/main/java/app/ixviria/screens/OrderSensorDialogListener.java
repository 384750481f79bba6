/*
 * Dialog button handler that looks up the vehicles fragment through an OrderSensorOwner at click
 * time and calls its orderSensor with the dialog stored at construction.
 */
package app.ixviria.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class OrderSensorDialogListener implements DialogInterface.OnClickListener {
    public final VehiclesFragment2.OrderSensorOwner owner;
    public final AlertDialog dialog;

    public OrderSensorDialogListener(
            final VehiclesFragment2.OrderSensorOwner owner,
            final AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final VehiclesFragment2 vehiclesFragment = this.owner.getVehiclesFragment();
        // The field this.dialog is passed on, not the clicked DialogInterface parameter that
        // shares its name.
        vehiclesFragment.orderSensor(this.dialog);
    }

}
