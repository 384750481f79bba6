package com.talvario.sdk.types;

/**
 * Posted on the bus when the SDK stores a new state for a tag (e.g. the connected tag reported
 * its status), so views of the tag summaries reload them.
 */
public class TagStateChange {
    public final String mac;

    public TagStateChange(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "TagStateChange{" +
                "mac='" + mac + '\'' +
                '}';
    }
}
