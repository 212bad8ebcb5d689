// Stand-in for the Mapbox Android SDK 4.x API (its MapView needs native GL libraries no JVM loads):
// a plain view holding its MapboxMap, handed out on the main looper after getMapAsync returns.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapboxMapOptions options;
    private MapboxMap map;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        this.options = options;
        setBackgroundColor(Color.rgb(52, 51, 50));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new MapboxMap(options);
        }
    }

    public void onResume() {
        invalidate();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
