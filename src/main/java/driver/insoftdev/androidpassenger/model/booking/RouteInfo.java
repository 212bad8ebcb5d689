/*
 * Route of a booking: ordered points, of which Booking_Obj takes the first as pickup and the last
 * as dropoff, plus distance, duration and legs, which start as null, null and empty.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteInfo implements Serializable {

    @Expose
    public String distance = null;

    @Expose
    public String old_distance;

    @Expose
    public String duration = null;

    @Expose
    public ArrayList<RouteCheckpoint> points_list = new ArrayList<>();

    @Expose
    public ArrayList<String> legs = new ArrayList<>();

}
