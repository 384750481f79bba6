package com.talvario.ixviria.types;

/**
 * Bus event posted by DwApp when a permission it asked for is granted; the screen that asked
 * continues (e.g. the profile photo picker after storage access).
 */
public enum PermissionGranted {
    FINE_LOCATION,
    EXTERNAL_STORAGE
}
