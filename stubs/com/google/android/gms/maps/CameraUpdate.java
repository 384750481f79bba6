// Stand-in for Google Maps' CameraUpdate (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, worked out against the map it is applied to (its size and current camera). */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
