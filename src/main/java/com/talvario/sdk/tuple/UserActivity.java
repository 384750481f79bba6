/*
 * Turns one ActivityRecognitionResult into an immutable record. create guards against a null
 * result. The constructor walks the probable activities once, collecting them and picking out the
 * in-vehicle and still confidences, then copies the most probable activity and the result's time.
 * isDuplicate compares two records by those last fields.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity-recognition result: every activity with its confidence, the most probable one and
 * the in-vehicle confidence.
 */
public class UserActivity {
    public final List<DetectedUserActivity> activities = new ArrayList<>();
    public final DetectedActivityType maxType;
    public final int confidence;
    public final float inVehicleConfidence;
    /** Confidence (0-100) that the phone is still. */
    public final int isStillConfidence;
    public final long ts;
    public final long resultTime;

    private UserActivity(ActivityRecognitionResult result) {
        // Both stay 0 when the result lists no IN_VEHICLE or STILL entry. A later entry of the
        // same type overwrites an earlier one.
        float inVehicle = 0;
        int still = 0;
        for (DetectedActivity a : result.getProbableActivities()) {
            DetectedActivityType type = DetectedActivityType.of(a.getType());
            activities.add(new DetectedUserActivity(type, a.getConfidence()));
            if (type == DetectedActivityType.IN_VEHICLE) {
                inVehicle = a.getConfidence();
            } else if (type == DetectedActivityType.STILL) {
                still = a.getConfidence();
            }
        }
        DetectedActivity most = result.getMostProbableActivity();
        maxType = DetectedActivityType.of(most.getType());
        confidence = most.getConfidence();
        inVehicleConfidence = inVehicle;
        isStillConfidence = still;
        resultTime = result.getTime();
        // ts is when this record was made, by the SDK's Clock. resultTime is the recognition
        // result's own time, and only resultTime takes part in duplicate checks.
        ts = Clock.now();
    }

    /**
     * Null when the intent carried no result.
     */
    public static UserActivity create(ActivityRecognitionResult result) {
        return result == null ? null : new UserActivity(result);
    }

    public DetectedActivityType getType() {
        return maxType;
    }

    /**
     * The same result delivered twice (same time and most probable activity).
     */
    public boolean isDuplicate(UserActivity other) {
        return other != null && other.resultTime == resultTime && other.maxType == maxType
                && other.confidence == confidence;
    }
}
