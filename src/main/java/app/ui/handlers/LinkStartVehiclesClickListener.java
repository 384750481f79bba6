/*
 * Click listener on the link-start screen that shows the vehicles screen. The tag is taken from
 * VehiclesFragment's own constant, so the two stay in step.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.ixviria.ui.LinkStartFragment;

public final class LinkStartVehiclesClickListener implements View.OnClickListener {
    public final LinkStartFragment fragment;

    public LinkStartVehiclesClickListener(LinkStartFragment linkStartFragment) {
        this.fragment = linkStartFragment;
    }

    @Override
    public final void onClick(View view) {
        LinkStartFragment linkStartFragment = this.fragment;
        linkStartFragment.mActivity.showFragment(VehiclesFragment.TAG);
    }
}
