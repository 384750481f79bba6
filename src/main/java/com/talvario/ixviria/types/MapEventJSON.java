/*
 * Holds two public, mutable flags, minor and severe, set by the constructor and printed by
 * toString.
 */
package com.talvario.ixviria.types;

public class MapEventJSON {

    public MapEventJSON(boolean minor, boolean severe) {
        this.minor = minor;
        this.severe = severe;
    }

    public boolean minor, severe;

    @Override
    public String toString() {
        return "MapEventJSON ["
                + "minor=" + minor + ", "
                + "severe=" + severe
                + "]";
    }
}
