/*
 * Lists vehicles in a RecyclerView, one row per entry in vehicles, each with a display name, a
 * registration line and a linked or not-linked status. onCreateViewHolder inflates
 * item_vehicle_taw. VehicleViewHolder then finds its views, sets fonts once and attaches a
 * VehicleClickListener. onBindViewHolder fills the texts, colour and icon from the Vehicle at that
 * position. The stored context is used for inflation, fonts, strings and colours, and the click
 * listener also casts it to TabActivity to open the detail screen.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.types.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleAdapter extends RecyclerView.Adapter {
    /**
     * Must be a TabActivity, because VehicleClickListener casts it to one when a row is tapped.
     */
    public Context context;    
    /**
     * Starts empty and getItemCount reads its size directly, so code that changes it must notify
     * the adapter for RecyclerView to redraw.
     */
    public List<Vehicle> vehicles = new ArrayList<Vehicle>();

    public class VehicleViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView registrationView;
        public TextView linkedStatusView;
        public ImageView typeIconView;

        /**
         * Kept so VehicleClickListener can reach the vehicles list and context through the holder.
         */
        VehicleAdapter adapter;
        public VehicleViewHolder(View itemView) {
            super(itemView);
            adapter = VehicleAdapter.this;

            nameView = (TextView) itemView.findViewById(R.id.nameTitle);
            nameView.setTypeface(FontUtils.getSansBoldTypeface(VehicleAdapter.this.context));

            Typeface sansTypeface = FontUtils.getSansTypeface(VehicleAdapter.this.context);

            registrationView = (TextView) itemView.findViewById(R.id.registrationView);
            registrationView.setTypeface(sansTypeface);

            linkedStatusView = (TextView) itemView.findViewById(R.id.linkedView);
            linkedStatusView.setTypeface(sansTypeface);

            typeIconView = (ImageView) itemView.findViewById(R.id.vehicleTypeIcon);

            // There is one listener per holder, set at creation. It reads the holder's position at
            // tap time, so it stays correct after the holder is rebound.
            itemView.setOnClickListener(new VehicleClickListener(this));
        }
    }

    public VehicleAdapter(Context context) {
        this.context=context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf=LayoutInflater.from(context);
        View view= inf.inflate(R.layout.item_vehicle_taw,parent,false);
        VehicleViewHolder holder = new VehicleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VehicleViewHolder vh=(VehicleViewHolder)holder;
        Vehicle vehicle = vehicles.get(position); //vehicle item

        String vehicleName = "";
        if (vehicle != null) {
            StringBuilder nameStr = new StringBuilder();
            // Each non-null part is followed by a space. A nickname of "Red", a model of "Polo",
            // and a null make and policy number give "Red Polo ".
            if (vehicle.nickname != null) {
                nameStr.append(vehicle.nickname);
                nameStr.append(" ");
            }
            if (vehicle.make != null) {
                nameStr.append(vehicle.make);
                nameStr.append(" ");
            }
            if (vehicle.model != null) {
                nameStr.append(vehicle.model);
                nameStr.append(" ");
            }
            if (vehicle.policyNumber != null) {
                nameStr.append(vehicle.policyNumber);
                nameStr.append(" ");
            }
            vehicleName = nameStr.toString();
        }

        vh.nameView.setText(vehicleName);
        vh.registrationView.setText(context.getString(R.string.vehicles_screen_registration, vehicle != null ? vehicle.registration : ""));

        // A vehicle counts as linked only when tagMacAddress is non-empty, and a null vehicle is
        // shown as not linked.
        if (vehicle == null || TextUtils.isEmpty(vehicle.tagMacAddress)) {
            vh.linkedStatusView.setText(context.getString(R.string.vehicles_screen_not_linked));
            vh.linkedStatusView.setTextColor(ContextCompat.getColor(context, R.color.vehicle_item_unlinked_text_color));
            vh.typeIconView.setImageResource(R.drawable.ic_not_linked);
        } else {
            vh.linkedStatusView.setText(context.getString(R.string.vehicles_screen_linked));
            vh.linkedStatusView.setTextColor(ContextCompat.getColor(context, R.color.vehicle_item_linked_text_color));
            vh.typeIconView.setImageResource(R.drawable.ic_linked);
        }

        // Runs after the name is set, so when every name part is null, the vehicleId replaces the
        // empty name.
        if (vehicle != null && vehicle.vehicleId != null && vehicleName.length() == 0) {
            vh.nameView.setText(vehicle.vehicleId);
        }
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }
}
