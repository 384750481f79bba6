package view.listeners;

import android.content.DialogInterface;

/**
 * Button handler that only closes the dialog it fires on and ignores which button was pressed.
 */
public final class VehicleDismissListener implements DialogInterface.OnClickListener {
    /**
     * Holds no state, so this one instance can be shared.
     */
    public static final VehicleDismissListener INSTANCE = new VehicleDismissListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
