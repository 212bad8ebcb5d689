// Stand-in for the Google Maps Android API (not served on Maven Central; a renderer): the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
