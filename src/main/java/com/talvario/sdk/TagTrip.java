package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;

/**
 * A trip recorded with a tag: the tag, the tag's trip count when the trip started (a reconnect
 * with the same count continues the trip), its connection count and the last location seen during
 * the trip.
 */
public class TagTrip implements Cloneable {
    public final String tagMacAddress;
    public final int tagTripCount;
    public int tagConnectionCount;
    private Location lastLocation;

    public TagTrip(String tagMacAddress, int tagTripCount, int tagConnectionCount) {
        this.tagMacAddress = tagMacAddress;
        this.tagTripCount = tagTripCount;
        this.tagConnectionCount = tagConnectionCount;
    }

    /**
     * Whether a tag reporting this trip count is still on this trip.
     */
    public boolean matches(int tripCount, String mac) {
        return tagTripCount == tripCount && tagMacAddress != null && tagMacAddress.equals(mac);
    }

    public synchronized void addLocation(Location location) {
        lastLocation = location;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public synchronized TagTrip clone() {
        TagTrip copy = new TagTrip(tagMacAddress, tagTripCount, tagConnectionCount);
        copy.lastLocation = lastLocation;
        return copy;
    }

    @Override
    public String toString() {
        return "TagTrip{mac=" + tagMacAddress + ", tripCount=" + tagTripCount + ", connections=" + tagConnectionCount + '}';
    }
}
