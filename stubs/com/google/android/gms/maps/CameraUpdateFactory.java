package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (Play services can't run here). As with the
 * real one, the maps must be initialised first (MapsInitializer or a map fragment).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (!MapsInitializer.inicializado())
            throw new NullPointerException("CameraUpdateFactory is not initialized");
        return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }
}
