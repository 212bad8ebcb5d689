/*
 * Describes one marker on a map, such as a route stop or a driver, and turns its type into a
 * localized title and a 40dp icon bitmap. A marker is either built from a RouteCheckpoint, which
 * maps pickup, via or waypoint, and dropoff types, or built empty and filled in by the caller.
 * getTitle and getIconBitmap both branch on type, so type must be set before either is called.
 */
package driver.insoftdev.androidpassenger.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

public class MapCheckpoint {

    public static final String Pickup = "Pickup";
    public static final String Dropoff = "Dropoff";
    public static final String Via = "Via";
    public static final String Driver_Red = "Driver_Red";
    public static final String Driver_Green = "Driver_Green";
    public static final String Driver_Dow = "Driver_Dow";
    public static final String Invalid = "Invalid";
    public static final String Centroid = "Centroid";
    public static final String User = "User";

    /**
     * Holds one of the String constants above. Comparisons use equals, so the value must match
     * exactly.
     */
    public String type;
    public GeoPoint coordinate;
    public String address;
    public int index;
    public String id_driver_to_car;

    /**
     * Types without a branch here, such as Invalid, Centroid and User, get an empty title.
     */
    public String getTitle() {
        if (this.type.equals(MapCheckpoint.Pickup)) {
            return LocalizationManager.getLocalizedStringCapitalized(R.string.pickup);
        } else if (this.type.equals(MapCheckpoint.Dropoff)) {
            return LocalizationManager.getLocalizedStringCapitalized(R.string.dropoff);
        } else if (this.type.equals(MapCheckpoint.Via)) {
            // index is zero-based, so the first via stop (index 0) is shown as the localized "Via"
            // followed by " 1".
            return LocalizationManager.getLocalizedStringCapitalized(R.string.via) + " " + (index + 1);
        } else if (this.type.equals(MapCheckpoint.Driver_Green)) {
            return LocalizationManager.getLocalizedStringCapitalized(R.string.available_driver);
        } else if (this.type.equals(MapCheckpoint.Driver_Red)) {
            return LocalizationManager.getLocalizedStringCapitalized(R.string.unavailable_driver);
        } else if (this.type.equals(MapCheckpoint.Driver_Dow)) {
            return LocalizationManager.getLocalizedStringCapitalized(R.string.driver);
        }
        return "";
    }

    /**
     * The address and coordinate are always copied. type is set only for pickup, via, any type
     * containing "waypoint_", and dropoff, and any other checkpoint type leaves it null. index is
     * copied only for via and waypoint stops.
     */
    public MapCheckpoint(RouteCheckpoint someCheckpoint) {
        this.address = someCheckpoint.address;
        this.coordinate = someCheckpoint.getGeoPoint();
        if (someCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup)) {
            this.type = Pickup;
        } else if (someCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia) || someCheckpoint.type.contains("waypoint_")) {
            this.type = Via;
            this.index = someCheckpoint.index;
        } else if (someCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff)) {
            this.type = Dropoff;
        }
    }

    /**
     * The caller must set type and the other fields directly.
     */
    public MapCheckpoint() {
    }

    /**
     * Starts from the driver icon, so every type without its own branch, such as Centroid or User,
     * is drawn with it.
     */
    public Bitmap getIconBitmap(Context context) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nav_dow_icon, null);
        if (this.type.equals(MapCheckpoint.Pickup)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nav_pickup_icon, null);
        } else if (this.type.equals(MapCheckpoint.Dropoff)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nav_dropoff_icon, null);
        } else if (this.type.equals(MapCheckpoint.Via)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nav_via_icon, null);
        } else if (this.type.equals(MapCheckpoint.Driver_Red)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.unavailable_driver_icon, null);
        } else if (this.type.equals(MapCheckpoint.Driver_Green)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.available_driver_icon, null);
        } else if (this.type.equals(MapCheckpoint.Driver_Dow)) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nav_dow_icon, null);
        }
        // The square canvas is 40dp wide, converted to pixels, and ARGB_8888 keeps transparency
        // around the icon.
        Bitmap bitmap = Bitmap.createBitmap(Utilities.getPixelsFromDP(40), Utilities.getPixelsFromDP(40), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas scales the drawable to fill the 40dp square.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Wraps a fresh bitmap each time, so every call redraws the icon.
     */
    public Drawable getIconDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), getIconBitmap(context));
    }

}
