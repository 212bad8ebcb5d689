// Stand-in for the Mapbox Android SDK 4.x API (its MapView needs native GL libraries no JVM loads):
// a marker kept in its map's list until removed.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Marker {
    private static long nextId;

    private final List<Marker> mapMarkers;
    private final long id;
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        synchronized (Marker.class) {
            id = nextId++;
        }
        this.mapMarkers = mapMarkers;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public long getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
