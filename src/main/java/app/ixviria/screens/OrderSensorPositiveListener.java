/*
 * Positive-button handler for the order sensor dialog; it forwards the AlertDialog given at
 * construction to the vehicles fragment's orderSensor.
 */
package app.ixviria.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class OrderSensorPositiveListener implements DialogInterface.OnClickListener {

    public final VehiclesFragment2 owner;
    public final AlertDialog dialog;

    public OrderSensorPositiveListener(
            final VehiclesFragment2 owner,
            final AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The stored AlertDialog is used, not the onClick parameter that shadows it.
        this.owner.orderSensor(this.dialog);
    }
}
