/*
 * Dialog button handler that asks the vehicle tag link fragment to show its have-query screen; it
 * does not dismiss the dialog itself.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class QueryDialogClickListener implements DialogInterface.OnClickListener {
    public final VehicleTagLinkFragment fragment;

    public QueryDialogClickListener(VehicleTagLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.fragment.showHaveQueryFragment();
    }
}
