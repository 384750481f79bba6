package com.talvario.sdk.types;

/**
 * The kind of vehicle. VehicleDb stores it as an integer code.
 */
public enum VehicleType {
    CAR(0),
    MOTORCYCLE(1);

    private final int code;

    VehicleType(int code) {
        this.code = code;
    }

    /**
     * The stored code of a type, CAR's for null.
     */
    public static int getVehicleTypeCode(VehicleType type) {
        return type == null ? CAR.code : type.code;
    }

    /**
     * The type for a stored code; an unknown code reads back as CAR.
     */
    public static VehicleType getVehicleType(int code) {
        for (VehicleType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return CAR;
    }
}
