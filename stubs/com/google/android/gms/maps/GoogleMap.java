package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (Play services and a map renderer can't run here): keeps
 * the camera (target and zoom) and the markers. SupportMapFragment shows the markers as rows and
 * hands their taps to onMarkerClick.
 */
public final class GoogleMap {

    /**
     * Told of a tapped marker. Returning false lets the map do its default: centre the camera
     * on the marker.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> marcadores = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // Called whenever the markers change, so the fragment redraws its rows.
    private final Runnable aoMudarMarcadores;

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;

    GoogleMap(final Runnable aoMudarMarcadores) {
        this.aoMudarMarcadores = aoMudarMarcadores;
    }

    public Marker addMarker(final MarkerOptions opcoes) {
        final Marker marcador = new Marker(opcoes);
        marcadores.add(marcador);
        aoMudarMarcadores.run();
        return marcador;
    }

    public void moveCamera(final CameraUpdate update) {
        camera = update.destino();
    }

    /**
     * There is no animation to show, so the camera gets there at once.
     */
    public void animateCamera(final CameraUpdate update) {
        camera = update.destino();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(final boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    List<Marker> marcadores() {
        return Collections.unmodifiableList(marcadores);
    }

    void clicarMarcador(final Marker marcador) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marcador)) {
            camera = CameraPosition.fromLatLngZoom(marcador.getPosition(), camera.zoom);
        }
    }
}
