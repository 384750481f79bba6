/*
 * Shows vehicles as rows. Each row has a title built from the vehicle's name parts, its
 * registration, and whether a tag is linked. A tap hands that row's vehicle to an edit listener.
 * setVehiclesList replaces the whole list and redraws every row. onCreateViewHolder inflates a row
 * and sets its fonts once, and onBindViewHolder fills the row from the vehicle at that position.
 * The click handler reads the same vehiclesList the adapter binds from, so the list should change
 * only through setVehiclesList or with a matching notify call.
 */
package com.talvario.ixviria.adapters;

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

public class VehiclesDiAdapter extends RecyclerView.Adapter<VehiclesDiAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns zero before any list is set; setVehiclesList stores
     * the caller's list reference, not a copy.
     */
    public List<Vehicle> vehiclesList = new ArrayList<>();
    private Context context;
    public VehiclesAdapter.EditVehicleListener listener;

    /**
     * The stored context is used for inflating rows and, inside each holder, for fonts, strings
     * and colours.
     */
    public VehiclesDiAdapter(Context context, VehiclesAdapter.EditVehicleListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return vehiclesList.size();
    }

    public void setVehiclesList(List<Vehicle> vehiclesList) {
        this.vehiclesList = vehiclesList;
        // A full redraw, because the whole list reference is replaced rather than single items.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Vehicle vehicle = vehiclesList.get(position);
        viewHolder.bind(vehicle);
    }

    @Override
    public VehiclesDiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_vehicle_di, parent, false);
        VehiclesDiAdapter.ViewHolder viewHolder = new VehiclesDiAdapter.ViewHolder(view);
        return viewHolder;
    }

    public class ViewHolder  extends RecyclerView.ViewHolder {
        public final VehiclesDiAdapter adapter = VehiclesDiAdapter.this;
        public TextView nameTitle;
        public TextView registrationView;
        public TextView linkedView;
        public ImageView vehicleTypeIcon;

        public ViewHolder(View view) {
            super(view);
            nameTitle = view.findViewById(R.id.nameTitle);
            registrationView = view.findViewById(R.id.registrationView);
            linkedView = view.findViewById(R.id.linkedView);
            vehicleTypeIcon = view.findViewById(R.id.vehicleTypeIcon);

            // Fonts are applied once per holder rather than on every bind, since a recycled row
            // keeps its typefaces.
            nameTitle.setTypeface(FontUtils.getSansBoldTypeface(VehiclesDiAdapter.this.context));
            Typeface typeface = FontUtils.getSansTypeface(VehiclesDiAdapter.this.context);
            registrationView.setTypeface(typeface);
            linkedView.setTypeface(typeface);

            view.setOnClickListener(clickedView -> {
                // The position is looked up when the click happens rather than captured at bind
                // time, so it follows moved rows; NO_POSITION means the row has no current adapter
                // position, and the click is then ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onEdit(vehiclesList.get(position));
                }
            });
        }

        /**
         * Joins nickname, make, model and policy number in that order, skipping nulls, each
         * followed by a space; for example, nickname null, make "A", model "B" and policy null
         * give "A B ". A null vehicle gives the empty string.
         */
        private String getVehicleTitle(Vehicle vehicle) {
            if (vehicle == null) {
                return "";
            }
            StringBuilder vehicleNameBuilder = new StringBuilder();

            if (vehicle.nickname != null) {
                vehicleNameBuilder.append(vehicle.nickname).append(" ");
            }
            if (vehicle.make != null) {
                vehicleNameBuilder.append(vehicle.make).append(" ");
            }
            if (vehicle.model != null) {
                vehicleNameBuilder.append(vehicle.model).append(" ");
            }

            if (vehicle.policyNumber != null) {
                vehicleNameBuilder.append(vehicle.policyNumber).append(" ");
            }

            return vehicleNameBuilder.toString();
        }

        public void bind(Vehicle vehicle) {
            String vehicleTitle = getVehicleTitle(vehicle);
            nameTitle.setText(vehicleTitle);
            registrationView.setText(VehiclesDiAdapter.this.context.getString(R.string.vehicles_screen_registration, vehicle.registration));
            // A null or empty tag MAC address counts as not linked. Both branches set the text,
            // its colour and the icon, so a recycled row never keeps the other state's look.
            if (TextUtils.isEmpty(vehicle.tagMacAddress)) {
                linkedView.setText(VehiclesDiAdapter.this.context.getString(R.string.vehicles_screen_not_linked));
                linkedView.setTextColor(ContextCompat.getColor(VehiclesDiAdapter.this.context,
                        R.color.vehicle_item_unlinked_text_color));
                vehicleTypeIcon.setImageResource(R.drawable.ic_not_linked);
            } else {
                linkedView.setText(VehiclesDiAdapter.this.context.getString(R.string.vehicles_screen_linked));
                linkedView.setTextColor(ContextCompat.getColor(VehiclesDiAdapter.this.context,
                        R.color.vehicle_item_linked_text_color));
                vehicleTypeIcon.setImageResource(R.drawable.ic_linked);
            }

            // fall back to the vehicle id when none of the other title parts are present
            if (vehicle.vehicleId != null && vehicleTitle.length() == 0) {
                // An empty-string part still adds a space, making the title non-empty, so the id
                // replaces the title only when every part was null.
                nameTitle.setText(vehicle.vehicleId);
            }
        }
    }

    public interface EditVehicleListener {
        void onEdit(Vehicle vehicle);
    }
}
