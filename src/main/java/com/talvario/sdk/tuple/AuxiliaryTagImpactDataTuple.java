package com.talvario.sdk.tuple;

/**
 * Written with the trip data when a tag impact happens: the tag, how far into the drive (s), and
 * where the impact is in the tag's log.
 */
public class AuxiliaryTagImpactDataTuple {
    public final String tagMacAddress;
    public final Long elapsedFromDriveStart;
    public final int logOffset;
    public final int count;

    public AuxiliaryTagImpactDataTuple(String tagMacAddress, Long elapsedFromDriveStart, int logOffset, int count) {
        this.tagMacAddress = tagMacAddress;
        this.elapsedFromDriveStart = elapsedFromDriveStart;
        this.logOffset = logOffset;
        this.count = count;
    }
}
