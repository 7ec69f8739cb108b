package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (Play services can't run here): where the map's
 * camera points (target) and how close it is (zoom).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(final LatLng target, final float zoom) {
        return new CameraPosition(target, zoom);
    }
}
