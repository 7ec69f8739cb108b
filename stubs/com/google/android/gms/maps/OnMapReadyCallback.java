package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (Play services can't run here): told the map once
 * SupportMapFragment.getMapAsync has it ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
