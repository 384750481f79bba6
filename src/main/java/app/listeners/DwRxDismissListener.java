/*
 * Shared stateless dialog button listener: any button routed here closes its dialog through
 * dismiss, whatever value the which argument carries.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.DwRxFragment;

public final class DwRxDismissListener implements DialogInterface.OnClickListener {
    public static final DwRxDismissListener instance = new DwRxDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int initialValue = DwRxFragment.INITIAL_VALUE;
        dialogInterface.dismiss();
    }
}
