// Stand-in for the Google Maps Android API (not served on Maven Central; a renderer): a marker kept
// in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private static int nextId;

    private final List<Marker> mapMarkers;
    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean draggable;

    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        synchronized (Marker.class) {
            id = "m" + nextId++;
        }
        this.mapMarkers = mapMarkers;
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
