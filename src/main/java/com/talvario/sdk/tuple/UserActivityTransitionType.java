package com.talvario.sdk.tuple;

/**
 * Whether an activity transition enters or leaves the activity.
 */
public enum UserActivityTransitionType {
    ENTER,
    EXIT
}
