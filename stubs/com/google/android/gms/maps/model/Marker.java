package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (Play services can't run here): a marker GoogleMap.addMarker
 * placed, with the position, title and snippet its MarkerOptions gave.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /**
     * Made by GoogleMap.addMarker. A marker needs a position.
     */
    public Marker(final MarkerOptions opcoes) {
        if (opcoes.getPosition() == null)
            throw new IllegalArgumentException("Um marcador precisa de uma posição.");
        this.position = opcoes.getPosition();
        this.title = opcoes.getTitle();
        this.snippet = opcoes.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
