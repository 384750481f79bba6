/*
 * Stateless dialog button handler that only dismisses the dialog; the single shared INSTANCE can
 * serve any dialog.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
