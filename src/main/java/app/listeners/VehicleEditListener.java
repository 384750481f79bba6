/*
 * Adapter edit callback bound to one vehicles fragment, which routes edits into that fragment's
 * model.
 */
package app.listeners;

import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.sdk.types.Vehicle;

/**
 * Passes each edited vehicle straight to upsertVehicle on the fragment's model.
 */
public final class VehicleEditListener implements VehiclesAdapter.EditVehicleListener {

    /**
     * The model and manager are read from the fragment on each edit rather than cached at
     * construction.
     */
    public final VehiclesFragment fragment;

    public VehicleEditListener(VehiclesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEdit(Vehicle vehicle) {
        fragment.mModel.getVehicleTagsManager().upsertVehicle(vehicle);
    }
}
