/*
 * Button handler that only closes the dialog it fires on, whichever button that was.
 */
package view.listeners;

import android.content.DialogInterface;

/**
 * Holds no state, so this one instance can be shared.
 */
public final class EditDismissListener implements DialogInterface.OnClickListener {
    public static final EditDismissListener INSTANCE = new EditDismissListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
