/*
 * Pairs an activity kind with the confidence Play services gave it; UserActivity builds one of
 * these per probable activity.
 */
package com.talvario.sdk.tuple;

/**
 * One activity kind with its confidence (0-100).
 */
public class DetectedUserActivity {
    public final DetectedActivityType type;
    public final int confidence;

    public DetectedUserActivity(DetectedActivityType type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }
}
