package com.talvario.sdk.internal.types;

/**
 * When the app is told of a crash (impact) the SDK detected: always, only once the backend
 * confirmed it, or never.
 */
public enum CrashDetectorAppNotificationPolicy {
    always,
    backend_verified_only,
    never
}
