package com.talvario.sdk.internal.types;

/**
 * Why a detected phone-only start is not acted on: still on the Wi-Fi the last trip ended on, or
 * recent trips were phantoms.
 */
public enum PhoneOnlySuppressReason {
    NET,
    PHANTOM
}
