/*
 * Edit callback with the same effect as VehicleActivationEditListener. The chosen vehicle goes to
 * a new ActivateTagFragment, which the host activity shows under ActivateTagFragment.TAG.
 */
package app.listeners;

import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.ixviria.app.ActivateTagFragment;
import com.talvario.ixviria.app.VehiclesForActivationFragment;
import com.talvario.sdk.types.Vehicle;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class VehicleTagEditListener implements VehiclesAdapter.EditVehicleListener {

    public final VehiclesForActivationFragment fragment;

    @Override
    public final void onEdit(Vehicle vehicle) {
        this.fragment.mActivity.showFragment(ActivateTagFragment.TAG, ActivateTagFragment.newInstance(vehicle));
    }
}
