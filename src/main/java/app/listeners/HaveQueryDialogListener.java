/*
 * Dialog button listener that opens the fragment tagged HaveQueryFragment through DwApp and then
 * dismisses the dialog. The pressed button is not checked.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.DwApp;

public final class HaveQueryDialogListener implements DialogInterface.OnClickListener {
    public final DwApp app;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        app.showFragment("HaveQueryFragment");
        dialogInterface.dismiss();
    }

    public HaveQueryDialogListener(DwApp dwApp) {
        this.app = dwApp;
    }
}
