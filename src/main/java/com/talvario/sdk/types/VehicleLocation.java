package com.talvario.sdk.types;

/**
 * Where one tagged vehicle was last seen (an entry of get_tag_locations): its tag, whether the
 * tag is connected, and its last location (null when none is known).
 */
public class VehicleLocation {
    public String tagMacAddress;
    public boolean connected;
    public TagLocation location;

    /** A fix: degrees and its time (epoch, ms). */
    public static class TagLocation {
        public double lat;
        public double lon;
        public long epoch;
    }
}
