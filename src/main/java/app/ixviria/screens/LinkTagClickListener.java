/*
 * Dialog button handler that counts one more linking attempt on the fragment and then starts
 * linking a tag for the fragment's current vehicle through the vehicle tags manager.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class LinkTagClickListener implements DialogInterface.OnClickListener {

    public final VehicleTagLinkFragment fragment;

    public LinkTagClickListener(VehicleTagLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        VehicleTagLinkFragment vehicleTagLinkFragment = this.fragment;
        // The count goes up before beginLinkingTag is called and nothing here checks the outcome,
        // so it counts presses, not successful links.
        vehicleTagLinkFragment.count++;
        vehicleTagLinkFragment.mModel.getVehicleTagsManager()
                .beginLinkingTag(vehicleTagLinkFragment, vehicleTagLinkFragment.getVehicleId());
    }

}
