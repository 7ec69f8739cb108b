package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' CameraUpdate (Play services can't run here): a camera move, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
public final class CameraUpdate {

    private final CameraPosition destino;

    CameraUpdate(final CameraPosition destino) {
        this.destino = destino;
    }

    CameraPosition destino() {
        return destino;
    }
}
