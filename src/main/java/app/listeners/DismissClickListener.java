/*
 * Shared, stateless dialog button handler that closes its dialog; every dialog can reuse the
 * single INSTANCE.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.DwFragment;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        String tag = DwFragment.TAG;
        dialog.dismiss();
    }
}
