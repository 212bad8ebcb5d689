// Stand-in for the Google Maps Android API (not served on Maven Central; a renderer): a line kept in
// its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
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
