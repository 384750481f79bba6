package com.talvario.sdk.types;

/**
 * Whether a fleet driver's recording schedule has them on or off duty now.
 */
public enum DriverSchedule {
    ON_DUTY,
    OFF_DUTY
}
