package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags found during one linking scan, each MAC once (a later sighting updates its signal).
 */
public class ScannedTags {
    public final List<ScannedTag> tags = new ArrayList<>();

    public synchronized void add(ScannedTag tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).mac.equals(tag.mac)) {
                tags.set(i, tag);
                return;
            }
        }
        tags.add(tag);
    }

    /**
     * The tag heard strongest, or null when none was found.
     */
    public synchronized ScannedTag getHighestRssi() {
        ScannedTag best = null;
        for (ScannedTag tag : tags) {
            if (best == null || tag.rssi > best.rssi) {
                best = tag;
            }
        }
        return best;
    }
}
