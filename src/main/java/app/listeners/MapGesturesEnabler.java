/*
 * Shared map-ready callback that logs a debug line and then turns on every gesture in the map's UI
 * settings.
 */
package app.listeners;

import com.talvario.sdk.CLog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

public final class MapGesturesEnabler implements OnMapReadyCallback {
    public static final MapGesturesEnabler INSTANCE = new MapGesturesEnabler();

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        CLog.d("TripDetailActivity", "enabling gestures");
        // UiSettings is reached through the GoogleMap handed to onMapReady, so gestures can only
        // be enabled once the map is ready.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
    }
}
