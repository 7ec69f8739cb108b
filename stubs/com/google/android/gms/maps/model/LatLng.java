package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (Play services can't run here): a position in degrees.
 * Latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180), as on a map.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public boolean equals(final Object outro) {
        if (this == outro) return true;
        if (!(outro instanceof LatLng)) return false;
        final LatLng posicao = (LatLng) outro;
        return Double.compare(latitude, posicao.latitude) == 0
                && Double.compare(longitude, posicao.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
