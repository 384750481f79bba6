/*
 * Dialog button handler that asks the link-scan fragment to show its query screen; it does not
 * dismiss or cancel the dialog itself.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;

public final class HaveQueryClickListener implements DialogInterface.OnClickListener {

    public final LinkTagScanFragment fragment;

    public HaveQueryClickListener(final LinkTagScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        fragment.showHaveQueryFragment();
    }
}
