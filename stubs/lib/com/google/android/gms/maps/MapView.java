// Stand-in for the Google Maps Android API (not served on Maven Central; a renderer): a plain view that
// holds its GoogleMap and draws nothing but a background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(229, 227, 223));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
    }

    public void onResume() {
        invalidate();
    }

    public GoogleMap getMap() {
        return map;
    }
}
