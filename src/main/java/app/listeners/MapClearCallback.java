/*
 * Shared map-ready callback that removes all markers, lines and other overlays from the map once
 * it is ready.
 */
package app.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapClearCallback implements OnMapReadyCallback {

    public static final MapClearCallback INSTANCE = new MapClearCallback();

    @Override
    public final void onMapReady(GoogleMap map) {
        map.clear();
    }
}
