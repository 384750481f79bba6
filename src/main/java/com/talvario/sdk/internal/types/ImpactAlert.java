package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * An impact alert as posted to the server: when the impact happened (elapsed and epoch seconds,
 * engine clock), where, during which drive, why no trip might be recording, and optionally the
 * engine's ticks around it. impactTimeDelta is its age in seconds when posted.
 */
public abstract class ImpactAlert {
    public final boolean isTagImpact;
    public final long elapsedSec;
    public final long startTimestampSec;
    public final long filterClock;
    public final Location location;
    public final String driveId;
    public final List<NonStartReasons> nonStartReasons;
    public String ticks;
    public long impactTimeDelta;

    protected ImpactAlert(boolean isTagImpact, long elapsedSec, long startTimestampSec, long filterClock,
                          Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        this.isTagImpact = isTagImpact;
        this.elapsedSec = elapsedSec;
        this.startTimestampSec = startTimestampSec;
        this.filterClock = filterClock;
        this.location = location;
        this.driveId = driveId;
        this.nonStartReasons = nonStartReasons;
    }

    public abstract long getImpactId();

    public void updateImpactTimeDelta() {
        impactTimeDelta = Clock.now() / 1000 - startTimestampSec;
    }
}
