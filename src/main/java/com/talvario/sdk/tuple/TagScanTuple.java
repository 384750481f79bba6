package com.talvario.sdk.tuple;

/**
 * A tag heard in a scan and the connection delay decided for it, pushed to the filter engine as
 * "tag_scan".
 */
public class TagScanTuple {
    public final String tagMacAddress;
    public final long delayMillis;
    public final int reconnectRequestCount;

    public TagScanTuple(String tagMacAddress, long delayMillis, int reconnectRequestCount) {
        this.tagMacAddress = tagMacAddress;
        this.delayMillis = delayMillis;
        this.reconnectRequestCount = reconnectRequestCount;
    }
}
