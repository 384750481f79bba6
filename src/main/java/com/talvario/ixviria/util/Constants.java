/*
 * Holds shared string and int constants: program type names, build variant codes, driver and user
 * role names, a trip summary key and two location request codes.
 */
package com.talvario.ixviria.util;

public class Constants {


    public static final String PROGRAM_TYPE_DAILY = "AVIS_SAFE_DRIVE";
    public static final String PROGRAM_TYPE_MONTHLY = "AVIS_SAFE_DRIVE_MONTHLY";

    public static final String PROCESSED_TRIP_SUMMARY_HEADER = "PROCESSED_TRIP_SUMMARY_HEADER";

    public static final int ACCESS_BACKGROUND_LOCATION_REQUEST_CODE = 1223;
    /**
     * 1223 and 1222 are distinct values, so requests issued with each can be matched separately.
     */
    public static final int ACCESS_BACKGROUND_LOCATION_CODE = 1222;
    public static final String AVIS_SA_VARIANT = "avissa";
    public static final String AVIS_NL_VARIANT = "avisnl";
    public static final String TAW_VARIANT = "taw";
    public static final String DI2_VARIANT = "di2";
    public static final String VITALITY_VARIANT = "vu1";
    public static final String PRIMARY_DRIVER = "PRIMARY_DRIVER";
    public static final String ADDITIONAL_DRIVER = "ADDITIONAL_DRIVER";
    public static final String PLANHOLDER_AND_PRIMARY_DRIVER = "PLANHOLDER_AND_PRIMARY_DRIVER";
    /**
     * Equals DI2_VARIANT, so a comparison against either constant matches the same variant string.
     */
    public static final String DISCOVERY_VARIANT = "di2";
    public static final String FLEET_USER = "FLEET";
    public static final String FLEET_DRIVER = "FLEET_DRIVER";
    public static final String PLANHOLDER = "PLANHOLDER";
}
