/*
 * Dialog button listener that tells the vehicle tags manager to finish linking, and only after
 * that switches the scan screen back to the vehicles fragment.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class LinkTagFinishListener implements DialogInterface.OnClickListener {
    public final LinkTagScanFragment fragment;

    public LinkTagFinishListener(LinkTagScanFragment linkTagScanFragment) {
        this.fragment = linkTagScanFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.mModel.getVehicleTagsManager().finishLinkingTag();
        this.fragment.showVehiclesFragment();
    }
}
