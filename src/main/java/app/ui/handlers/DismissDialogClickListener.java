/*
 * Shared stateless dialog button listener. Any click, regardless of the button index, dismisses
 * the dialog that delivered it.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.talvario.ixviria.ui.ContactUsFragment;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public static final DismissDialogClickListener instance = new DismissDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String tag = ContactUsFragment.TAG;
        dialogInterface.dismiss();
    }
}
