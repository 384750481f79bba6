/*
 * Dialog button handler that dismisses the dialog and then shows the vehicles screen of the tag
 * link fragment.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class VehiclesDialogClickListener implements DialogInterface.OnClickListener {

    public final VehicleTagLinkFragment fragment;

    public VehiclesDialogClickListener(VehicleTagLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The fragment is held as a LinkTagScanFragment, its base type, and showVehiclesFragment
        // is called through that type after the dialog is closed.
        final LinkTagScanFragment fragment = this.fragment;
        dialog.dismiss();
        fragment.showVehiclesFragment();
    }

}
