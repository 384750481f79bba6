/*
 * Handles the answer to the tag scan confirmation dialog through its button code.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class LinkTagScanDialogListener implements DialogInterface.OnClickListener {
    public final LinkTagScanFragment fragment;

    public LinkTagScanDialogListener(LinkTagScanFragment linkTagScanFragment) {
        this.fragment = linkTagScanFragment;
    }

    // -1 is the positive button, -2 the negative one.
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        LinkTagScanFragment linkTagScanFragment = this.fragment;
        // Negative restarts scanning, and positive confirms the link with the vehicle tags
        // manager. Any other code, such as the neutral button's -3, is ignored.
        if (which != -2) {
            if (which == -1) {
                linkTagScanFragment.mModel.getVehicleTagsManager().confirmLinkingTag();
            }
        } else {
            linkTagScanFragment.restartScanning();
        }
    }
}
