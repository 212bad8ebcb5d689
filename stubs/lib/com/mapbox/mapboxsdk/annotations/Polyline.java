// Stand-in for the Mapbox Android SDK 4.x API (its MapView needs native GL libraries no JVM loads):
// a line kept in its map's list until removed.
package com.mapbox.mapboxsdk.annotations;

import java.util.List;

public class Polyline {
    private final List<Polyline> mapPolylines;
    private final PolylineOptions options;

    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        this.options = options;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
