package view.listeners;

import android.util.Log;
import android.view.View;

import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.ixviria.adapters.VehiclesDiAdapter;
import com.talvario.sdk.types.Vehicle;

/**
 * Passes the vehicle in a holder's row to the adapter's edit listener when the edit control is
 * tapped. If no listener is set, nothing happens. If the lookup fails, the error is only logged.
 */
public final class VehicleDiEditClickListener implements View.OnClickListener {
    public final VehiclesDiAdapter.ViewHolder holder;

    public VehicleDiEditClickListener(VehiclesDiAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        VehiclesDiAdapter.ViewHolder holder = this.holder;
        VehiclesDiAdapter adapter = holder.adapter;

        VehiclesAdapter.EditVehicleListener listener = adapter.listener;
        if (listener != null) {
            try {
                // The position is read at click time. An out-of-range value, such as -1, or an
                // element that is not a Vehicle makes this line throw, and the catch logs it
                // instead.
                listener.onEdit((Vehicle) adapter.vehiclesList.get(holder.getAdapterPosition()));
            } catch (Exception e) {
                // any failure is logged
                Log.w("VehicleDiEditClick", "Could not hand vehicle to edit listener", e);
            }
        }
    }
}
