package com.talvario.sdk.types;

/**
 * The driver's duty schedule as posted on the event bus; the dashboard shows its off-duty banner
 * for OFF_DUTY.
 */
public enum DriverSchedule {
    OFF_DUTY
}
