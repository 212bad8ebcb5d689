// Stand-in for the Google Maps Android API (not served on Maven Central; a renderer): there is no map
// engine to prepare, so initializing always succeeds (0, like a successful connection result).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    public static synchronized int initialize(Context context) {
        initialized = true;
        return 0;
    }
}
