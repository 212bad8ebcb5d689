/*
 * Aggregate of a booking with its shuttle options, route, driver, payment and charges, which Gson
 * posts and reads through the @Expose fields. The caller builds the route in
 * RouteInfo.points_list, then calls prepareForPrice to set the car type and the taxi-regime flag.
 * It then calls prepareForPost, which branches on that flag to copy the route ends into Booking
 * and to list the middle points in JourneyWaypoint. Both steps copy the logged-in client's
 * identity from AccountManager into Booking.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Booking_Obj implements Serializable {

    public static String CSBookingUnknownString = "";

    public static String CSBookingSourceNormal = "android-passenger";

    public static String CSBookingSourceShuttle = "android-passenger-shuttle";


    @Expose
    public Shuttle Shuttle = new Shuttle();

    @Expose
    public Booking Booking = new Booking();

    @Expose
    public ArrayList<RouteCheckpoint> JourneyWaypoint = new ArrayList<>();

    @Expose
    public RouteInfo RouteInfo = new RouteInfo();

    @Expose
    public Driver Driver = new Driver();

    @Expose
    public Payment Payment = new Payment();

    @Expose
    public BookingCharge BookingCharge = new BookingCharge();

    /**
     * Not exposed to Gson; it selects the shuttle branch in prepareForPrice.
     */
    public Boolean isShuttleTransport = false;

    /**
     * Set by prepareForPrice and read by prepareForPost; it is null until prepareForPrice has run.
     */
    public Boolean isTaxiRegimeBooking;

    /**
     * Set to true when prepareForPost zeroes the distance of a taxi-regime booking; this class
     * never sets it back to false.
     */
    public Boolean shouldComputeDistance;

    /**
     * Returns true when the other booking's status sits at the same or a later position in the
     * list below, so equal statuses also give true. A status missing from the list has index -1,
     * so an unknown status here counts as earlier than every listed one. Example: Confirmed (1)
     * against POB (4) gives true, while POB against Confirmed gives false.
     */
    public Boolean statusIsLessThan(Booking_Obj otherBookingObj){

        //order: Allocated, Confirmed, DOW, DAP, POB, Done, Cancelled, Unallocated

        ArrayList<String> statusList = new ArrayList<>();
        statusList.add(CSBookingStatus.Allocated);
        statusList.add(CSBookingStatus.Confirmed);
        statusList.add(CSBookingStatus.DOW);
        statusList.add(CSBookingStatus.DAP);
        statusList.add(CSBookingStatus.POB);
        statusList.add(CSBookingStatus.Done);
        statusList.add(CSBookingStatus.Cancelled);
        statusList.add(CSBookingStatus.Unallocated);

        Integer firstStatusIndex = statusList.indexOf(this.Booking.status);
        Integer secondStatusIndex = statusList.indexOf(otherBookingObj.Booking.status);

        return secondStatusIndex >= firstStatusIndex ? true : false ;
    }

    /**
     * True only when both coordinates look empty; a dropoff with just one coordinate filled still
     * counts as present.
     */
    public boolean hasNoDropoff(){
        return (Booking.dropoff_lng.equals("0") || Booking.dropoff_lng.equals("") || Booking.dropoff_lng.equals(" ")) && (Booking.dropoff_lat.equals("0") || Booking.dropoff_lat.equals("") || Booking.dropoff_lat.equals(" "));
    }

    /**
     * Null when pickup_time is null; otherwise it is whatever Utilities.getDateFromString returns.
     */
    public Date pickupDate(){
        Date pickupDate = null;
        if (Booking.pickup_time != null){
            pickupDate = Utilities.getDateFromString(Booking.pickup_time);
        }
        return pickupDate;
    }

    /**
     * Fills in the client and car type before a price request and decides the taxi regime. A
     * booking is taxi-regime when there is no route point, when the last one is not a dropoff, or
     * when it is a dropoff at 0,0. Unparsable coordinates count as 0,0.
     */
    public void prepareForPrice(){
        // Copies the signed-in client's id, email, name and mobile so the price request carries
        // them.
        if (AccountManager.getInstance().isLogged()){
            Booking.id_client = AccountManager.getInstance().Client.id_client;
            Booking.passenger_email = AccountManager.getInstance().Client.email;
            Booking.passenger_name = AccountManager.getInstance().Client.name;
            Booking.passenger_mobile = AccountManager.getInstance().Client.mobile_number;
        }
       // A shuttle uses the configured shuttle car type and drops any previous distance, duration
       // and legs. legs becomes null here, which prepareForPost checks before clearing it.
       if (isShuttleTransport){
           Booking.id_car_type = ""+AppSettings.getInstance().CSShuttleIDCarType;
           RouteInfo.distance = null;
           RouteInfo.duration = null;
           RouteInfo.legs = null;
       } else {
            Booking.id_car_type = BookingManager.getInstance().carType.id_type;
        }
        RouteCheckpoint checkpoint = null;

        // The last point decides the regime; with an empty list, checkpoint stays null and the
        // booking is taxi-regime.
        if (RouteInfo.points_list.size() > 0)
            checkpoint = RouteInfo.points_list.get(RouteInfo.points_list.size() - 1);

        this.isTaxiRegimeBooking = checkpoint == null || !checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff);

        // Reached only when the last point is a dropoff, so checkpoint is not null here.
        if (!this.isTaxiRegimeBooking)
            this.isTaxiRegimeBooking = checkpoint.getGeoPoint().latitude == 0 && checkpoint.getGeoPoint().longitude == 0;

    }

    /**
     * Builds the posted form from RouteInfo.points_list, with the pickup first (an empty list gives
     * an empty pickup). Each point that is neither pickup nor dropoff is copied as waypoint_0,
     * waypoint_1 and so on, in list order. The originals keep their own types.
     */
    public void prepareForPost(){

        // Cleared first so that calling this again does not append the same waypoints twice.
        this.JourneyWaypoint.clear();
        int key = 0;
        ArrayList<RouteCheckpoint> points = new ArrayList<>(this.RouteInfo.points_list);
        for (RouteCheckpoint checkpoint : points
                ) {
            if (!checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup) && !checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff)) {
                RouteCheckpoint waypoint = new RouteCheckpoint(checkpoint);
                waypoint.type = "waypoint_"+key;
                key++;
                JourneyWaypoint.add(waypoint);
            }
        }

        RouteCheckpoint pickupCheckpoint = this.RouteInfo.points_list.isEmpty() ? new RouteCheckpoint() : this.RouteInfo.points_list.get(0);
        RouteCheckpoint dropoffCheckpoint;
        // A taxi-regime booking is posted with an empty dropoff at "0","0", fresh zero charges, no
        // legs, and zero distance and duration, and shouldComputeDistance is set.
        if (this.isTaxiRegimeBooking){
            dropoffCheckpoint = new RouteCheckpoint();
            this.BookingCharge = new BookingCharge();
            if (this.RouteInfo.legs != null)
                this.RouteInfo.legs.clear();
            this.shouldComputeDistance = true;
            this.RouteInfo.distance = "0";
            this.RouteInfo.duration = "0";
            this.Booking.journey_distance = "0";
            this.Booking.duration = "0";
        }
        else {
            // If prepareForPrice ran on the same list, this last point is a dropoff with a
            // non-zero coordinate.
            dropoffCheckpoint = this.RouteInfo.points_list.get(this.RouteInfo.points_list.size() - 1);
        }
        Booking.pickup_address = pickupCheckpoint.address;
        Booking.pickup_lat = pickupCheckpoint.lat;
        Booking.pickup_lng = pickupCheckpoint.lng;
        Booking.dropoff_address = dropoffCheckpoint.address;
        Booking.dropoff_lat = dropoffCheckpoint.lat;
        Booking.dropoff_lng = dropoffCheckpoint.lng;

        // Repeated from prepareForPrice so the post carries the client logged in at posting time.
        if (AccountManager.getInstance().isLogged()){
            Booking.id_client = AccountManager.getInstance().Client.id_client;
            Booking.passenger_email = AccountManager.getInstance().Client.email;
            Booking.passenger_name = AccountManager.getInstance().Client.name;
            Booking.passenger_mobile = AccountManager.getInstance().Client.mobile_number;
        }

    }

}
