package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (Play services can't run here): the map's on-screen
 * controls. The stand-in map draws none, so it only keeps what was asked for.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {}

    public void setZoomControlsEnabled(final boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(final boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(final boolean enabled) {
        compassEnabled = enabled;
    }
}
