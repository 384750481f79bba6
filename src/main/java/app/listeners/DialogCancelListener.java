/*
 * Shared dialog button handler that cancels the dialog whichever button was pressed, so any cancel
 * listener set on that dialog runs.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.DwApp;

public final class DialogCancelListener implements DialogInterface.OnClickListener {

    public static final DialogCancelListener INSTANCE = new DialogCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        String TAG = DwApp.TAG;
        dialog.cancel();
    }
}
