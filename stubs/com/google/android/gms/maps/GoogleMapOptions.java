// Stand-in for Google Maps' GoogleMapOptions (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

/** Look of a map view; the stand-in map draws no controls, so these are only kept. */
public final class GoogleMapOptions {
    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;
    private boolean liteMode = false;

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
