// Stand-in for Google Maps' UiSettings (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

/** The map without tiles takes no pan or zoom gestures; taps on markers and the map always reach it. */
public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
