package app.listeners;

import android.os.RemoteException;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.TripDetailActivity$9;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import d.g.a.c.i.b_2;

import lombok.RequiredArgsConstructor;

/**
 * Attaches a TripDetailActivity$9 to the map once the map is ready.
 */
@RequiredArgsConstructor
public final class TripMapReadyCallback implements d.g.a.c.i.e_2 {

    public final TripDetailActivity activity;

    @Override
    public final void onMapReady(b_2 map) {
        TripDetailActivity$9 mOnCameraMoveStartedListener = new TripDetailActivity$9(activity);

        // registers the activity's listener on the map delegate
        try {
            map.a.U(new d.g.a.c.i.p(mOnCameraMoveStartedListener), null);
        } catch (RemoteException e) {
            // onMapReady declares no checked exceptions, so RemoteException is rethrown unchecked.
            throw new RuntimeRemoteException(e);
        }
    }
}
