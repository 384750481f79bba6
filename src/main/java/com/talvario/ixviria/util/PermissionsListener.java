package com.talvario.ixviria.util;

import com.talvario.ixviria.model.Permission;

/**
 * Callbacks from a permissions list: one item tapped, or all permissions filled.
 */
public interface PermissionsListener {

    /** invoked when the user clicked a specific Permission
     */
    public void permissionClicked(Permission p);

    public void allPermissionsFilled();
}
