/*
 * Dialog button listener that only dismisses the dialog. One shared static instance serves all
 * dialogs that use it.
 */
package app.listeners;

import android.content.DialogInterface;

public final class SimpleDismissDialogListener implements DialogInterface.OnClickListener {
    public static final SimpleDismissDialogListener instance = new SimpleDismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
