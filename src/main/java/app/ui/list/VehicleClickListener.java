/*
 * Opens the detail screen for the tapped vehicle. It looks up the holder's current adapter
 * position, ignores the tap if there is none, and shows a VehicleDetailFragment2 for that vehicle
 * under the tag VehicleDetailFragment.
 */
package app.ui.list;

import app.ixviria.screens.VehicleDetailFragment2;

import android.view.View;

import com.talvario.ixviria.app.TabActivity;

public final class VehicleClickListener implements View.OnClickListener {
    public final VehicleAdapter.VehicleViewHolder holder;

    public VehicleClickListener(VehicleAdapter.VehicleViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        VehicleAdapter adapter = holder.adapter;
        // During removal the position is NO_POSITION (-1).
        int position = holder.getAdapterPosition();
        if (position == -1) {
            return;
        }
        // This cast holds only when the adapter was built with a TabActivity as its context.
        TabActivity activity = (TabActivity) adapter.context;
        activity.showFragment("VehicleDetailFragment",
                VehicleDetailFragment2.newInstance(adapter.vehicles.get(position)));
    }
}
