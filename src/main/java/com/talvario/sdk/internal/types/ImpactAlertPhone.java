/*
 * Ties a PhoneImpactData to the shared alert fields and always passes false as the base class's
 * isTagImpact flag.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * An impact alert for an impact the phone felt.
 */
public class ImpactAlertPhone extends ImpactAlert {
    public final PhoneImpactData impact;

    public ImpactAlertPhone(PhoneImpactData impact, long elapsedSec, long startTimestampSec, long filterClock,
                            Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        super(false, elapsedSec, startTimestampSec, filterClock, location, driveId, nonStartReasons);
        this.impact = impact;
    }

    @Override
    public long getImpactId() {
        // A phone impact is identified by the engine's guid, not by the count field that
        // ImpactData also carries.
        return impact.guid;
    }

    @Override
    public String toString() {
        return "ImpactAlertPhone " + impact;
    }
}
