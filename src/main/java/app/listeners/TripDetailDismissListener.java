/*
 * Stateless dialog button listener reached through a single static instance shared by every dialog
 * it is set on.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TripDetailActivity;

public final class TripDetailDismissListener implements DialogInterface.OnClickListener {
    public static final TripDetailDismissListener instance = new TripDetailDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String tag = TripDetailActivity.TAG;
    }
}
