// Stand-in for Google Maps' UiSettings (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

/** Whether the map takes pan and zoom gestures; taps on markers and the map always reach it. */
public final class UiSettings {
    private boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return gesturesEnabled;
    }
}
