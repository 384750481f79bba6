/*
 * Button handler that only closes its dialog, whichever button was pressed.
 */
package view.listeners;

import android.content.DialogInterface;

public final class ConfirmDismissListener implements DialogInterface.OnClickListener {
    /**
     * Stateless shared instance; TripRowClickListener uses it for the Cancel button of its
     * recording-trip warning.
     */
    public static final ConfirmDismissListener INSTANCE = new ConfirmDismissListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
