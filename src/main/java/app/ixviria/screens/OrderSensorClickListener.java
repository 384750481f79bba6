/*
 * Click handler on the vehicles screen that builds and shows a dialog asking to order a sensor.
 * Its positive button calls the fragment's orderSensor through OrderSensorPositiveListener, and
 * its negative button only dismisses through the shared DismissClickListener.
 */
package app.ixviria.screens;

import android.app.AlertDialog;
import android.view.View;

import com.talvario.ixviria.R;

public final class OrderSensorClickListener implements View.OnClickListener {

    public final VehiclesFragment2 owner;

    public OrderSensorClickListener(VehiclesFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        // A new dialog is built on each click, so repeated taps each show their own dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this.owner.mActivity).create();
        dialog.setTitle(R.string.order_sensor_dialog_title);
        dialog.setMessage(this.owner.getString(R.string.order_sensor_dialog_message_in_activation_screen));
        // The dialog is handed to its own positive listener so that orderSensor receives the very
        // dialog that is on screen.
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                this.owner.getString(R.string.order_sensor_dialog_positive),
                new OrderSensorPositiveListener(this.owner, dialog));
        dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                this.owner.getString(R.string.order_sensor_dialog_negative),
                DismissClickListener.INSTANCE);
        dialog.show();
    }
}
