package com.talvario.sdk.types;

/**
 * The user's score summary as the server computes it.
 */
public class UserSummary {
    public float score;
    public int maxScore;
    public TripMetrics tripMetrics;

    public UserSummary() {
    }

    public static class TripMetrics {
        public int totalTrips;
        public int userScoreTrips;
        public int carfreeTrips;
        public float userScoreKm;
    }
}
