package app.listeners;

import android.os.RemoteException;

import com.talvario.sdk.CLog;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import d.g.a.c.i.b_2;

public final class MapGesturesEnabler implements d.g.a.c.i.e_2 {
    /**
     * Holds no state, so one shared instance serves every map.
     */
    public static final MapGesturesEnabler INSTANCE = new MapGesturesEnabler();

    @Override
    public final void onMapReady(b_2 googleMap) {
        CLog.d("TripDetailActivity", "enabling gestures");
        d.g.a.c.i.g_2 uiSettings = googleMap.d();
        try {
            // A RemoteException is wrapped in the unchecked RuntimeRemoteException.
            uiSettings.a.t0(true);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
