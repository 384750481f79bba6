package com.talvario.sdk.tuple;

/**
 * Written with the trip data when a phone impact happens: how far into the drive (s) and the
 * impact's id.
 */
public class AuxiliaryPhoneImpactDataTuple {
    public final Long elapsedFromDriveStart;
    public final long impactId;

    public AuxiliaryPhoneImpactDataTuple(Long elapsedFromDriveStart, long impactId) {
        this.elapsedFromDriveStart = elapsedFromDriveStart;
        this.impactId = impactId;
    }
}
