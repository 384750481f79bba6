/*
 * Ties a TagImpactData to the shared alert fields with isTagImpact set to true, and keeps the MAC
 * address of the tag trip the impact belongs to.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.TagTrip;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * An impact alert for an impact a tag felt, naming the tag.
 */
public class ImpactAlertTag extends ImpactAlert {
    public final String tagMacAddress;
    public final TagImpactData impact;

    public ImpactAlertTag(TagTrip tagTrip, TagImpactData impact, long elapsedSec, long startTimestampSec, long filterClock,
                          Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        super(true, elapsedSec, startTimestampSec, filterClock, location, driveId, nonStartReasons);
        // Without a tag trip the MAC address stays null, and toString then prints it as "null".
        this.tagMacAddress = tagTrip != null ? tagTrip.tagMacAddress : null;
        this.impact = impact;
    }

    @Override
    public long getImpactId() {
        // The tag's impact count serves as the id, where the phone alert uses the engine's guid.
        return impact.count;
    }

    @Override
    public String toString() {
        return "ImpactAlertTag " + tagMacAddress + " " + impact;
    }
}
