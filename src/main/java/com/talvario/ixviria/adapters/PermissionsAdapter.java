/*
 * Shows a list of Permission rows in a RecyclerView, each with a name, a description, a status
 * line and a checkbox. Tapping a checkbox only reports the bound Permission to the
 * PermissionsListener. The row changes when the caller later passes the result back through one of
 * the updatePermission overloads. Those overloads change the matching item in place, have
 * checkAllPermissions test whether every item is now checked, and then redraw that row.
 */
package com.talvario.ixviria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.model.Permission;
import com.talvario.ixviria.util.PermissionsListener;

import java.util.ArrayList;

public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.PermissionViewHolder> {

    /**
     * The list given to the constructor is kept and changed in place, so the caller's list sees
     * every update.
     */
    private final ArrayList<Permission> permissions;
    private PermissionsListener permissionsListener;

    public PermissionsAdapter(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false);
        return new PermissionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PermissionViewHolder holder, int position) {
        Permission permission = permissions.get(position);
        if (permission != null) {
            holder.name.setText(permission.name);
            holder.description.setText(permission.description);
            holder.status.setText(permission.status);
            holder.checked.setChecked(permission.isChecked);

            // The status set just above is replaced here. A checked row shows the good_job string
            // and a disabled box, so it cannot be unticked from the list. An unchecked row shows
            // no status.
            if (permission.isChecked) {
                holder.checked.setEnabled(false);
                holder.status.setText(holder.status.getContext().getString(R.string.good_job));
            } else {
                holder.checked.setEnabled(true);
                holder.status.setText("");
            }
            // The lambda captures this position's Permission object, and binding again replaces it
            // with a listener for the new item.
            holder.checked.setOnClickListener(v -> permissionsListener.permissionClicked(permission));
        }
    }

    @Override
    public int getItemCount() {
        return permissions == null ? 0 : permissions.size();
    }

    public void setPermissionsListener(PermissionsListener permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    /**
     * Calls allPermissionsFilled every time it runs while all items are checked. So each later
     * update to an all-checked list calls it again.
     */
    private void checkAllPermissions() {
        boolean isAllPermissionsAccepted = true;
        for (Permission permission : permissions) {
            if (!permission.isChecked) {
                isAllPermissionsAccepted = false;
                break;
            }
        }
        if (isAllPermissionsAccepted) {
            permissionsListener.allPermissionsFilled();
        }
    }

    /**
     * Matches on type and updates only the first item found. Copying the two fields into the
     * stored item keeps that object in the list. The check runs before notifyItemChanged, so the
     * listener hears about completion before the row redraws. A type with no match changes
     * nothing.
     */
    public void updatePermission(Permission permission) {
        for (int i = 0; i < permissions.size(); i++) {
            Permission item = permissions.get(i);
            if (item.type == permission.type) {
                item.isChecked = permission.isChecked;
                item.status = permission.status;
                permissions.set(i, item);
                checkAllPermissions();
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Works like the overload above but leaves status untouched; onBindViewHolder replaces the
     * status text anyway.
     */
    public void updatePermission(int permissionType, boolean isChecked) {
        for (int i = 0; i < permissions.size(); i++) {
            Permission item = permissions.get(i);
            if (item.type == permissionType) {
                item.isChecked = isChecked;
                permissions.set(i, item);
                checkAllPermissions();
                notifyItemChanged(i);
                return;
            }
        }
    }

    public static class PermissionViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView status;
        private final CheckBox checked;
        private final TextView description;

        public PermissionViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.permission_name);
            status = itemView.findViewById(R.id.permission_status);
            checked = itemView.findViewById(R.id.permission_checkBox);
            description = itemView.findViewById(R.id.permission_description);
        }
    }
}
