/*
 * Dialog button listener ending tag linking: it dismisses its dialog first, then has the
 * LinkTagScanFragment show the vehicles fragment.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class LinkTagDoneListener implements DialogInterface.OnClickListener {
    public final LinkTagScanFragment fragment;

    public LinkTagDoneListener(LinkTagScanFragment linkTagScanFragment) {
        this.fragment = linkTagScanFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.fragment.showVehiclesFragment();
    }
}
