package com.talvario.sdk.internal.types;

/**
 * An impact a tag reported (packet type 0x02, see ImpactUtil): its planar magnitude in g, the
 * rotation rate in degrees per second, where its data starts in the tag's log relative to the
 * start of the trip, the tag's impact count and how many seconds ago it happened.
 */
public class TagImpactData extends ImpactData {
    public final double planarMagnitude;
    public final int rateDps;
    public final int logOffset;

    public TagImpactData(double planarMagnitude, int rateDps, int logOffset, int count, int secondsAgo) {
        this.isTagImpact = true;
        this.planarMagnitude = planarMagnitude;
        this.rateDps = rateDps;
        this.logOffset = logOffset;
        this.count = count;
        this.secondsAgo = secondsAgo;
    }

    @Override
    public String toString() {
        return "TagImpactData{count=" + count + ", logOffset=" + logOffset + ", planarMagnitude=" + planarMagnitude
                + ", rateDps=" + rateDps + ", secondsAgo=" + secondsAgo + '}';
    }
}
