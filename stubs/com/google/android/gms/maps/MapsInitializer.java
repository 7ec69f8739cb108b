package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer (Play services can't run here): marks the maps as
 * initialised, which CameraUpdateFactory needs before it makes any update.
 */
public final class MapsInitializer {

    private static volatile boolean inicializado;

    private MapsInitializer() {}

    /**
     * Returns 0, the "success" result code.
     */
    public static synchronized int initialize(final Context context) {
        if (context == null)
            throw new NullPointerException("Context é obrigatório.");
        inicializado = true;
        return 0;
    }

    static boolean inicializado() {
        return inicializado;
    }
}
