/*
 * Wraps one Play services activity transition event. create returns null for a null event. The
 * constructor maps the activity and transition kinds and converts the event's elapsed-realtime
 * stamp to wall-clock time. Two events with the same kinds and uptime count as equal.
 */
package com.talvario.sdk.tuple;

import android.os.SystemClock;

import com.talvario.sdk.Clock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;

import java.util.concurrent.TimeUnit;

/**
 * An activity transition (entering or leaving an activity) with the elapsed-realtime it happened
 * at (uptime, ms).
 */
public class UserActivityTransition {
    public final DetectedActivityType activityType;
    public final UserActivityTransitionType transitionType;
    public final long uptime;
    public final long ts;

    private UserActivityTransition(ActivityTransitionEvent event) {
        activityType = DetectedActivityType.of(event.getActivityType());
        // Any transition type other than ENTER is recorded as EXIT.
        transitionType = event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER
                ? UserActivityTransitionType.ENTER : UserActivityTransitionType.EXIT;
        uptime = TimeUnit.NANOSECONDS.toMillis(event.getElapsedRealTimeNanos());
        // Subtracts the event's age from now. If elapsed realtime is 50,000 ms and the event
        // happened at uptime 47,000, ts is Clock.now() minus 3,000.
        ts = Clock.now() - (SystemClock.elapsedRealtime() - uptime);
    }

    public static UserActivityTransition create(ActivityTransitionEvent event) {
        return event == null ? null : new UserActivityTransition(event);
    }

    public long getAgeInSeconds() {
        // Measured against elapsed realtime, so wall-clock changes do not affect the age.
        return TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - uptime);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserActivityTransition)) {
            return false;
        }
        UserActivityTransition other = (UserActivityTransition) o;
        return other.activityType == activityType && other.transitionType == transitionType
                && other.uptime == uptime;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal transitions share a hash.
        return (int) (uptime ^ (uptime >>> 32)) * 31 + activityType.hashCode() * 7 + transitionType.hashCode();
    }

    @Override
    public String toString() {
        return "UserActivityTransition " + transitionType + " " + activityType + " uptime=" + uptime;
    }
}
