package com.talvario.ixviria.adapters;

/**
 * Adapter of the user's linked vehicles. Only its log tag is used in the build: the dashboard's
 * log export keeps the log lines that carry it.
 */
public class LinkedVehicleAdapter {
    public static String TAG = "LinkedVehicleAdapter";
}
