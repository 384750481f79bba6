/*
 * Dialog button listener that starts linking a tag to the fragment's vehicle. It increments the
 * fragment's count, then asks the vehicle tags manager to begin, passing the fragment and its
 * boxed vehicle id.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class LinkTagBeginListener implements DialogInterface.OnClickListener {
    public final LinkTagScanFragment fragment;

    public LinkTagBeginListener(LinkTagScanFragment linkTagScanFragment) {
        this.fragment = linkTagScanFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.count++;
        this.fragment.mModel.getVehicleTagsManager().beginLinkingTag(this.fragment, Long.valueOf(this.fragment.getVehicleId()));
    }
}
