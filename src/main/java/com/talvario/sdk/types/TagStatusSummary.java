package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.TagStatus;

/**
 * The connected tag as TagStatusManager holds it in memory: built from the status the tag reported
 * or, after a restart, from the stored summary.
 */
public class TagStatusSummary {
    public final String tagMacAddress;
    public final int batteryLevel;

    public TagStatusSummary(TagStatus status) {
        this.tagMacAddress = status.getTagMacAddress();
        this.batteryLevel = status.getBatteryLevel();
    }

    public TagStatusSummary(TagSummary summary) {
        this.tagMacAddress = summary.mac;
        this.batteryLevel = summary.batteryLevel;
    }
}
