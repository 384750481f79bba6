// Stand-in for Google Maps' Projection (play-services-maps; the map needs Google Play services, which Robolectric lacks).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels of the map's view for its camera: Web Mercator with 256-pixel tiles, the camera
 * target at the centre of the view.
 */
public final class Projection {
    static final double TILE = 256.0;

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final int width;
    private final int height;

    Projection(GoogleMap map) {
        scale = TILE * Math.pow(2, map.getCameraPosition().zoom);
        centerX = worldX(map.getCameraPosition().target.longitude) * scale;
        centerY = worldY(map.getCameraPosition().target.latitude) * scale;
        width = map.getWidth();
        height = map.getHeight();
    }

    /** Longitude as a share of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) * scale - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) * scale - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - width / 2.0 + centerX) / scale;
        double y = (point.y - height / 2.0 + centerY) / scale;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new Point(0, 0));
        LatLng southEast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }
}
