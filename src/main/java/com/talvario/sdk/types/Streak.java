package com.talvario.sdk.types;

/**
 * A run of trips without events of one kind: the best run so far and the current one.
 */
public class Streak {

    public enum Handle {
        ACCELERATION,
        BRAKING,
        SPEEDING,
        CORNERING,
        DISTRACTION
    }

    public static class BestStreak {
        public int tripCount;
        public float distance;
        public float duration;
        public String startTs;
        public String endTs;
    }

    public static class CurrentStreak {
        public int tripCount;
        public float distance;
        public float duration;
        public String startTs;
    }

    public Handle handle;
    public BestStreak best;
    public CurrentStreak current;
}
