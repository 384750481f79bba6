// Stand-in for Google Maps' VisibleRegion (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps.model;

/** The part of the map the view shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
