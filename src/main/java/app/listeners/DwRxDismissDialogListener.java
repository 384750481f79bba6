/*
 * Dialog button listener that dismisses the dialog it was clicked on. The static instance lets
 * every caller share one stateless object.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.DwRxFragment;

public final class DwRxDismissDialogListener implements DialogInterface.OnClickListener {
    public static final DwRxDismissDialogListener instance = new DwRxDismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int initialValue = DwRxFragment.INITIAL_VALUE;
        dialogInterface.dismiss();
    }
}
