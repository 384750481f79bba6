// Stand-in for Google Maps' MapsInitializer (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map needs nothing set up: always ConnectionResult.SUCCESS (0). */
    public static int initialize(Context context) {
        return 0;
    }
}
