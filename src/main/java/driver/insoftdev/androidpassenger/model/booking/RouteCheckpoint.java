/*
 * One point of a route, typed as pickup "p", dropoff "d" or via "w", with coordinates kept as
 * strings and parsed on demand by getGeoPoint. Types map both ways to BookingEntry entry types,
 * and the type also selects the localized title and the map icon. Booking_Obj reads these points
 * from RouteInfo.points_list to decide the taxi regime and to build the posted pickup, dropoff and
 * waypoints.
 */
package driver.insoftdev.androidpassenger.model.booking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.customViews.BookingEntry;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteCheckpoint implements Serializable {

    public static String RouteCheckpointTypePickup = "p";

    public static String RouteCheckpointTypeDropoff = "d";

    public static String RouteCheckpointTypeVia = "w";

    @Expose
    public String lat;

    @Expose
    public String lng;

    @Expose
    public String address;

    @Expose
    public String address_details;

    @Expose
    public String type;

    @Expose
    public String id_booking;

    @Expose
    public String id_itinerary;

    public String devDetails;

    /**
     * Via number taken from the booking entry; it is -1 after the no-argument constructor and null
     * after copying.
     */
    public Integer index;

    public boolean isMyLocation;

    public Location coords;

    public ArrayList placeTypes;

    public String annotationPopupMessage;

    /**
     * Builds an empty point at "0","0" with no address. isValid rejects such a point, and
     * Booking_Obj uses one for a missing pickup or dropoff.
     */
    public RouteCheckpoint(){
        this.lat = "0";
        this.lng = "0";
        this.address = "";
        this.index = -1;
        this.type = "";
    }

    /**
     * Copies only the exposed fields, so index stays null and coords, placeTypes and the messages
     * stay unset.
     */
    public RouteCheckpoint(RouteCheckpoint checkpoint){
        this.address = checkpoint.address;
        this.address_details = checkpoint.address_details;
        this.type = checkpoint.type;
        this.lat = checkpoint.lat;
        this.lng = checkpoint.lng;
        this.id_booking = checkpoint.id_booking;
        this.id_itinerary = checkpoint.id_itinerary;
    }

    /**
     * Any parse failure, such as a null or non-numeric lat or lng, gives 0,0, so callers cannot
     * tell it apart from a real point at 0,0.
     */
    public GeoPoint getGeoPoint(){
        GeoPoint geoPoint;
        try {
            geoPoint = new GeoPoint(Double.parseDouble(this.lat), Double.parseDouble(this.lng));
        } catch (Exception e) {
            geoPoint = new GeoPoint(0, 0);
        }
        return geoPoint;
    }

    /**
     * Needs a non-empty address and at least one non-zero coordinate, so a point at exactly 0,0 is
     * invalid.
     */
    public boolean isValid(){
        return !this.address.equals("") && (this.getGeoPoint().latitude != 0 || this.getGeoPoint().longitude != 0);
    }

    // booking entry types: 0 = pickup, 1 = via, 2 = dropoff
    public void setRouteCheckpointTypeFromBookingEntry(BookingEntry entry){
        // Any other entry type leaves the type unchanged, and only a via entry sets index.
        if (entry.entryType == BookingEntry.PickupAddress)
            this.type = RouteCheckpoint.RouteCheckpointTypePickup;
        else if (entry.entryType == BookingEntry.DropoffAddress)
            this.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
        else if (entry.entryType == BookingEntry.ViaAddress){
            this.type = RouteCheckpoint.RouteCheckpointTypeVia;
            this.index = entry.viaIndex;
        }
    }

    public boolean isEqualToCheckpoint(RouteCheckpoint needleCheckpoint){
        // Compares the coordinate strings exactly and ignores address and type, so "51.5" and
        // "51.50" do not match.
        return needleCheckpoint != null && needleCheckpoint.lat.equals(this.lat) && needleCheckpoint.lng.equals(this.lng);
    }

    /**
     * A via title appends the index, so index 2 gives the via label followed by " 2"; an unknown
     * type gives an empty title.
     */
    public String getTitle(){
        String title = "";
        if (type.equals(RouteCheckpoint.RouteCheckpointTypePickup))
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.pickup);
        else if (type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff))
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.dropoff);
        else if (type.equals(RouteCheckpoint.RouteCheckpointTypeVia))
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.via)+" "+this.index;

        return title;
    }

    public Bitmap getIcon(Context context){
        Bitmap bitmap = null;
        if (type.equals(RouteCheckpoint.RouteCheckpointTypePickup))
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav_pickup_icon);
        else if (type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff))
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav_dropoff_icon);
        else if (type.equals(RouteCheckpoint.RouteCheckpointTypeVia))
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nav_via_icon);

        // Scaled to a square of Utilities.getPixelsFromDP(40) on each side.
        return Bitmap.createScaledBitmap(bitmap, Utilities.getPixelsFromDP(40), Utilities.getPixelsFromDP(40), true);
    }

    // returns the matching booking entry type, or -100 for an unknown checkpoint type
    public int getEventDataType(){
        // Inverse of setRouteCheckpointTypeFromBookingEntry for the three known types.
        int eventDataType = -100;
        if (this.type.equals(RouteCheckpointTypePickup))
            eventDataType = BookingEntry.PickupAddress;
        else if (this.type.equals(RouteCheckpointTypeVia))
            eventDataType = BookingEntry.ViaAddress;
        else if (this.type.equals(RouteCheckpointTypeDropoff))
            eventDataType = BookingEntry.DropoffAddress;
        return eventDataType;
    }

}
