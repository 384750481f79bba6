package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags seen in one V1 tag scan, each MAC once, posted on the bus as the scan goes on.
 */
@Deprecated
public class ScannedTagsV1 {
    public final List<ScannedTagV1> tags = new ArrayList<>();

    public synchronized boolean contains(String mac) {
        for (ScannedTagV1 tag : tags) {
            if (tag.mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void add(ScannedTagV1 tag) {
        if (!contains(tag.mac)) {
            tags.add(tag);
        }
    }
}
