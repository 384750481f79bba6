package com.talvario.sdk;

import com.talvario.sdk.util.Sp;

import java.util.concurrent.TimeUnit;

/**
 * The trip being recorded, as kept for recovery after the process dies: its driveId, when it
 * started and when it last got a location.
 */
public class TripRecord {
    public String driveId;
    public long startTs;
    public long lastActivityTs;

    public TripRecord() {
    }

    public TripRecord(String driveId, long startTs) {
        this.driveId = driveId;
        this.startTs = startTs;
        this.lastActivityTs = startTs;
    }

    /**
     * A trip that was active within the last few minutes (Sp "is_restartable_max_minutes", 10)
     * may still be resumed; an older one is closed.
     */
    public boolean isRestartable() {
        int maxMinutes = Sp.getPreferenceAsPositiveInteger(Sp.get(), 10, "is_restartable_max_minutes", "10");
        return Clock.now() - lastActivityTs < TimeUnit.MINUTES.toMillis(maxMinutes);
    }
}
