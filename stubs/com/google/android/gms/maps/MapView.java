// Stand-in for Google Maps' MapView (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A view holding one map; callers get the map on the main thread. */
public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The map holds nothing to release. */
    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }
}
