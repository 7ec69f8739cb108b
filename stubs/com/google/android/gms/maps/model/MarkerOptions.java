package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (Play services can't run here): the builder of a
 * marker's position, title and snippet, handed to GoogleMap.addMarker.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(final String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(final String snippet) {
        this.snippet = snippet;
        return this;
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
