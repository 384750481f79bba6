/*
 * Wraps one latitude and longitude pair in an inner InitialLocation and delegates its sanity check
 * to that object.
 */
package com.talvario.sdk.types;

public class ProfileLocation {
    public final InitialLocation initialLocation;

    public ProfileLocation(float lat, float lon) {
        this.initialLocation = new InitialLocation(lat, lon);
    }

    public boolean isSane() {
        return initialLocation.isSane();
    }

    @Override
    public String toString() {
        return "ProfileLocation{" +
                "initialLocation=" + initialLocation +
                '}';
    }

    /**
     * Non-static inner class, so each instance is bound to the ProfileLocation that created it.
     */
    public class InitialLocation {
        public final float lat;
        public final float lon;

        public InitialLocation(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public boolean isSane() {
            // Only the exact point (0, 0) fails. For example, (0, 12.5) passes, and neither value
            // is range-checked.
            return lat != 0f || lon != 0f;
        }

        @Override
        public String toString() {
            return "InitialLocation{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }
}
