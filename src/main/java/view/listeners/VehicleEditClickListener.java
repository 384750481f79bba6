package view.listeners;

import android.view.View;

import com.talvario.ixviria.adapters.VehiclesAdapter;

/**
 * Starts editing a vehicle in the list when its row is tapped. It calls the adapter's editField
 * with the row's context and the vehicle at the stored position.
 */
public final class VehicleEditClickListener implements View.OnClickListener {
    public final VehiclesAdapter adapter;
    public final VehiclesAdapter.ViewHolder holder;
    /**
     * Fixed when the listener is made, so it indexes the list as it was at that time.
     */
    public final int position;

    public VehicleEditClickListener(VehiclesAdapter adapter, VehiclesAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        final VehiclesAdapter adapter = this.adapter;
        VehiclesAdapter.ViewHolder holder = this.holder;
        int position = this.position;

        // The context comes from the holder's title view, which links the edit step to the screen
        // that shows the row.
        adapter.editField(holder.title.getContext(), adapter.getItem(position));
    }
}
