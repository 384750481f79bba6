package com.talvario.sdk.types;

/**
 * A fleet team's score and trip totals.
 */
public class Team {
    public float score;
    public UserSummary.TripMetrics tripMetrics;
}
