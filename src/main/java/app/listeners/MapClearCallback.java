package app.listeners;

import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import d.g.a.c.i.b_2;

/**
 * Clears the map once it is ready; the one INSTANCE is stateless.
 */
public final class MapClearCallback implements d.g.a.c.i.e_2 {

    public static final MapClearCallback INSTANCE = new MapClearCallback();

    @Override
    public final void onMapReady(b_2 map) {
        try {
            map.a.clear();
        } catch (RemoteException e) {
            // RemoteException is rethrown unchecked because onMapReady declares none.
            throw new RuntimeRemoteException(e);
        }
    }
}
