/*
 * Dialog button handler that completes tag linking through the fragment model's vehicle tags
 * manager and then switches the fragment to the vehicles screen.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class FinishLinkingClickListener implements DialogInterface.OnClickListener {

    public final LinkTagScanFragment fragment;

    public FinishLinkingClickListener(final LinkTagScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        fragment.mModel.getVehicleTagsManager().finishLinkingTag();

        // Navigation comes after finishLinkingTag returns.
        fragment.showVehiclesFragment();
    }
}
