/*
 * Drives a Leaflet map page inside a WebView by turning Java calls into JavaScript calls. Each
 * public method builds a comma-separated argument string with the addParam overloads, quoting text
 * through quoteJavaScriptString and turning point lists into nested array literals.
 * callJavaScriptFunction then loads the call as a javascript: URL. The page in the WebView must
 * already define the named functions, and nothing comes back to the Java side.
 */
package driver.insoftdev.androidpassenger.managers;

import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLng;

import driver.insoftdev.androidpassenger.model.SimpleCoord;

import java.util.ArrayList;

public class LeafletWrapper {

    /**
     * Icon codes passed unchanged as the icon argument of addMarker and addDriverMarker.
     */
    public final static int PICKUP_ICON = 1;
    public final static int DROPOFF_ICON = 2;
    public final static int VIA_ICON = 3;
    public final static int DRIVER_ICON = 4;
    public final static int DRIVER_ICON_RED = 5;
    public final static int DRIVER_ICON_POB = 6;

    private WebView webView;

    public LeafletWrapper(WebView webView) {
        this.webView = webView;
    }

    // --- METHODS

    public void zoomToPosition(String latitude, String longitude) {
        // Null or unparseable coordinates make parseDouble throw; the exception is swallowed, so
        // no call reaches the map.
        try {
            zoomToPosition(Double.parseDouble(latitude), Double.parseDouble(longitude));
        }
        catch (Exception e) {

        }
    }

    public void zoomToPosition(double latitude, double longitude) {
        // Defaults to zoom level 13.
        zoomToPosition(latitude, longitude, 13);
    }

    public void zoomToPosition(double latitude, double longitude, int zoom) {
        String params = "";
        params = this.addParam(params, latitude);
        params = this.addParam(params, longitude);
        params = this.addParam(params, zoom);
        // Example: (51.5, -0.12) with zoom 13 loads javascript:zoomToPosition(51.5,-0.12,13).
        callJavaScriptFunction("zoomToPosition", params);
    }

    public void addCurrentPosition(double latitude, double longitude) {
        String params = "";
        params = this.addParam(params, latitude);
        params = this.addParam(params, longitude);
        callJavaScriptFunction("addCurrentPosition", params);
    }

    public void addMarker(double latitude, double longitude, int icon, int zIndex, String popover) {
        String params = "";
        params = this.addParam(params, latitude);
        params = this.addParam(params, longitude);
        params = this.addParam(params, icon);
        params = this.addParam(params, zIndex);
        // The popover text is quoted and escaped so the page receives it as a single string
        // literal.
        params = this.addParam(params, this.quoteJavaScriptString(popover));
        callJavaScriptFunction("addMarker", params);
    }

    public void addDriverMarker(double latitude, double longitude, int icon, String popover) {
        String params = "";
        params = this.addParam(params, latitude);
        params = this.addParam(params, longitude);
        params = this.addParam(params, icon);
        params = this.addParam(params, this.quoteJavaScriptString(popover));
        callJavaScriptFunction("addDriverMarker", params);
    }

    /**
     * Calls the page function addPolyline (singular), passing the whole list as one array of
     * [lat,lng] pairs.
     */
    public void addPolylines(ArrayList polylines, String hexColor) {
        String params = "";
        params = this.addParam(params, this.getArrayStringFromPoints(polylines));
        params = this.addParam(params, this.quoteJavaScriptString(hexColor));
        callJavaScriptFunction("addPolyline", params);
    }

    public void addPolygon(ArrayList polygons, String hexColor, String popover) {
        String params = "";
        params = this.addParam(params, this.getArrayStringFromPoints(polygons));
        params = this.addParam(params, this.quoteJavaScriptString(hexColor));
        params = this.addParam(params, this.quoteJavaScriptString(popover));
        callJavaScriptFunction("addPolygon", params);
    }

    public void zoomToAnnotations() {
        // Null params gives an empty argument list, e.g. javascript:zoomToMarkers().
        callJavaScriptFunction("zoomToMarkers", null);
    }

    public void removeCurrentPosition() {
        callJavaScriptFunction("removeCurrentPosition", null);
    }

    public void clearMap() {
        // The page-side function name here is cleanMap.
        callJavaScriptFunction("cleanMap", null);
    }

    public void removePolygons() {
        callJavaScriptFunction("removePolygons", null);
    }

    public void removeMarkers() {
        callJavaScriptFunction("removeMarkers", null);
    }

    public void removePolylines() {
        callJavaScriptFunction("removePolylines", null);
    }

    // --- HELPERS

    private String quoteJavaScriptString(String value) {
        // Every character other than a letter, digit or space is written as a backslash-u escape
        // with four hex digits, so quotes, backslashes and line breaks cannot end the literal;
        // e.g. the hyphen in a-b (code 0x2d) is written as backslash-u-002d. Letters outside ASCII
        // pass through as they are, and a null value becomes the text null through String.valueOf.
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                builder.append(c);
            }
            else {
                builder.append("\\u").append(String.format("%04x", (int) c));
            }
        }
        builder.append("'");
        return builder.toString();
    }

    /**
     * The first parameter is written bare and each later one gets a leading comma, with the empty
     * base string marking the start; the double and int overloads below follow the same rule.
     */
    private String addParam(String baseString, String param) {
        String returnString = baseString;
        if (returnString.equals("")) {
            returnString += param;
        }
        else {
            returnString += "," + param;
        }
        return returnString;
    }

    private String addParam(String baseString, double param) {
        String returnString = baseString;
        if (returnString.equals("")) {
            // Doubles use Java's default text form, so very small or large values appear as e.g.
            // 1.0E-5, which JavaScript also reads as a number.
            returnString += param;
        }
        else {
            returnString += "," + param;
        }
        return returnString;
    }

    private String addParam(String baseString, int param) {
        String returnString = baseString;
        if (returnString.equals("")) {
            returnString += param;
        }
        else {
            returnString += "," + param;
        }
        return returnString;
    }

    /**
     * Builds a JavaScript array of [lat,lng] pairs; e.g. two points give [[1.0,2.0],[3.0,4.0]],
     * and an empty list gives [].
     */
    private String getArrayStringFromPoints(ArrayList points) {
        String arrayString = "[";

        for (int i = 0; i < points.size(); i++) {
            Object somePoint = points.get(i);
            // Only the exact classes LatLng and SimpleCoord match, because getClass is compared
            // rather than using instanceof; a null element throws here.
            if (somePoint.getClass().equals(LatLng.class)) {
                arrayString += "[" + ((LatLng)somePoint).latitude +
                               "," + ((LatLng)somePoint).longitude + "]";
            }
            else if (somePoint.getClass().equals(SimpleCoord.class)) {
                arrayString += "[" + ((SimpleCoord)somePoint).lat +
                        "," + ((SimpleCoord)somePoint).lng + "]";
            }

            // Adds a comma after every element except the last.
            if (i != (points.size() - 1)) {
                arrayString += ",";
            }
        }

        arrayString += "]";

        return arrayString;
    }

    // --- MAIN

    public void callJavaScriptFunction(String methodName, String params) {
        String callString = "javascript:" + methodName + "(";
        if (params == null) {
            callString += "";
        }
        else {
            callString += params;
        }
        callString +=")";
        // Loading a javascript: URL runs the code in the page currently loaded in the WebView.
        this.webView.loadUrl(callString);
    }
}
