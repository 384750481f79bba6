/*
 * Provides one shared, stateless dialog button listener that dismisses the dialog it was clicked
 * in, whatever button index is passed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.talvario.ixviria.ui.ContactUsFragment;

public final class ContactUsDismissListener implements DialogInterface.OnClickListener {
    public static final ContactUsDismissListener instance = new ContactUsDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String tag = ContactUsFragment.TAG;
        dialogInterface.dismiss();
    }
}
