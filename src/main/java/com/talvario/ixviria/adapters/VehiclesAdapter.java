/*
 * Lists vehicles in rows. Each row shows a title built from the vehicle's fields and either its
 * linked tag address or a button to scan and link a tag. The adapter starts empty, so vehicles
 * come in through ArrayAdapter's own add methods and getView reads them back with getItem. When
 * registration is editable, each row shows an edit button wired to a VehicleEditClickListener with
 * the current holder and position. editField opens the tag-link dialog, whose OK button passes the
 * dialog view and the vehicle to a VehicleRegistrationListener.
 */
package com.talvario.ixviria.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Vehicle;

import view.listeners.LinkTagScanClickListener;
import view.listeners.VehicleDetailClickListener;
import view.listeners.VehicleDismissListener;
import view.listeners.VehicleEditClickListener;
import view.listeners.VehicleRegistrationListener;

public class VehiclesAdapter extends ArrayAdapter<Vehicle> {
    public static final int DEFAULT_TYPE = 0;

    /**
     * Callback that receives the vehicle to edit; it is kept in the public listener field, set
     * from the constructor.
     */
    public interface EditVehicleListener {
        void onEdit(Vehicle vehicle);
    }

    public EditVehicleListener listener;
    /**
     * Fixed for the adapter's life; it decides both whether the edit button is visible and whether
     * it gets a click listener.
     */
    private boolean isRegistrationEditable;

    public static class ViewHolder {
        public TextView title;
        public TextView body;
        public Button button;
        public ImageButton editButton;
    }

    public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable) {
        super(context, R.layout.vehicle_item);
        this.isRegistrationEditable = isRegistrationEditable;
        this.listener = listener;
    }

    public void editField(final Context context,
                          final Vehicle vehicle
    ) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and passed to the registration listener, so the OK handler
        // receives the same view the dialog shows.
        final View view = inflater.inflate(R.layout.vehicle_tag_link_dialog, null, false);

        AlertDialog.Builder prompt = new AlertDialog.Builder(context);
        prompt.setTitle(R.string.tagLinkDialogTitle)
                .setView(view)
                .setPositiveButton(R.string.OK,
                        new VehicleRegistrationListener(this,view,vehicle)
                )
                .setNegativeButton(R.string.Cancel, VehicleDismissListener.INSTANCE);
        AlertDialog dialog = prompt.create();
        dialog.show();
    }

    /**
     * Appends the nickname, make, model and policy number in that order, skipping nulls, each
     * followed by a space. A vehicle with nickname Blue, no make and model Civic gives "Blue Civic
     * ". A null vehicle, or one with all four fields null, gives an empty string.
     */
    public String getVehicleTitle(Vehicle vehicle) {
        if (vehicle == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (vehicle.nickname != null) {
            builder.append(vehicle.nickname).append(" ");
        }
        if (vehicle.make != null) {
            builder.append(vehicle.make).append(" ");
        }
        if (vehicle.model!= null) {
            builder.append(vehicle.model).append(" ");
        }
        if (vehicle.policyNumber != null) {
            builder.append(vehicle.policyNumber).append(" ");
        }
        return builder.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Context context = parent.getContext();
        // A new row gets a holder stored as its tag, and recycled rows reuse it, so the edit
        // button's visibility is set only once per row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.vehicle_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.body = (TextView) convertView.findViewById(R.id.body);
            holder.button = (Button) convertView.findViewById(R.id.button);

            holder.editButton = (ImageButton) convertView.findViewById(R.id.editButton);

            if (isRegistrationEditable) {
                holder.editButton.setVisibility(View.VISIBLE);
            } else {
                holder.editButton.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (isRegistrationEditable) {
            // The edit listener is replaced on every bind because recycled rows move to new
            // positions.
            holder.editButton.setOnClickListener(new VehicleEditClickListener(this, holder, position));
        }
        Vehicle vehicle = getItem(position);
        String title = getVehicleTitle(vehicle);
        holder.title.setText(title);
        setBodyText(context, vehicle, holder.button, holder.body);
        // Falls back to the vehicle id as the title only when none of the title fields were set.
        if (vehicle.vehicleId != null && title.length() == 0) {
            holder.title.setText(vehicle.vehicleId);
        }
        // The row click listener is replaced on every bind with the vehicle now shown.
        convertView.setOnClickListener(new VehicleDetailClickListener(context,vehicle));
        return convertView;
    }

    public void setBodyText(Context context, Vehicle vehicle, Button button, TextView editableText) {
        // A linked tag shows its address and hides the link button with INVISIBLE, which keeps the
        // button's space in the layout. An unlinked vehicle hides the text with GONE, and its
        // button starts a tag scan for that vehicle and its id.
        if (vehicle.tagMacAddress != null) {
            editableText.setVisibility(View.VISIBLE);
            editableText.setText(vehicle.tagMacAddress);
            button.setVisibility(View.INVISIBLE);
        } else {
            editableText.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            String vehicleId = vehicle.vehicleId;
            button.setOnClickListener(new LinkTagScanClickListener(context, vehicle, vehicleId));
        }
    }
}
