package com.talvario.ixviria.model;

/**
 * One row of the permission screen: what is asked for, whether it is granted, and the status
 * text shown under it. type is the permission's request code (PermissionFragment's constants).
 */
public class Permission {
    public String name;
    public String description;
    public String status;
    public boolean isChecked;
    public int type;

    public Permission(String name, String description, int type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }
}
