/*
 * Flat booking record that Gson reads and writes through its @Expose fields, and that Java
 * serialization carries as part of Booking_Obj. Numbers, coordinates and times are kept as
 * strings, with defaults of "0" or "" so a fresh booking posts no null for them. Booking_Obj fills
 * the address, coordinate and passenger fields before a price request or a post.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.model.enums.CSBookingJourneyType;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;

import java.io.Serializable;

public class Booking implements Serializable {

    @Expose
    public String id_booking;

    @Expose
    public String id_booking_charge;

    @Expose
    public String id_dropoff_zone;

    @Expose
    public String id_pickup_zone;

    @Expose
    public String id_car_type;

    @Expose
    public String id_voucher;

    @Expose
    public String id_driver;

    @Expose
    public String id_client;

    @Expose
    public String id_driver_to_car;

    @Expose
    public String status;

    @Expose
    public String client_alternative_mobile = "";

    @Expose
    public String id_payment;

    /**
     * Starts as the normal passenger source constant defined in Booking_Obj.
     */
    @Expose
    public String source = Booking_Obj.CSBookingSourceNormal;

    /**
     * Cash until another payment method is set.
     */
    @Expose
    public String payment_method = CSPaymentMethod.Cash;

    @Expose
    public String observations = "";

    @Expose
    public String op_observations = "";

    @Expose
    public String req_invoice = "";

    @Expose
    public String flight_type = "";

    @Expose
    public String landing_flight_time = "";

    @Expose
    public String landing_flight_number = "";

    @Expose
    public String airline_name = "";

    @Expose
    public String departure_city = "";

    @Expose
    public String pickup_duration_delay = "0";

    @Expose
    public String id_company;

    @Expose
    public String extra_duration_delay = "0";

    @Expose
    public String display_name = "";

    /**
     * Parsed into a Date by Booking_Obj.pickupDate whenever it is not null.
     */
    @Expose
    public String pickup_time = "";

    @Expose
    public String dropoff_time = "";

    /**
     * Pickup and dropoff addresses and coordinates are overwritten by Booking_Obj.prepareForPost
     * from the route points.
     */
    @Expose
    public String pickup_address = "";

    @Expose
    public String dropoff_address = "";

    @Expose
    public String pickup_details = "";

    @Expose
    public String dropoff_details = "";

    @Expose
    public String confirmed_dropoff_time = "";

    @Expose
    public String rank = "0";

    @Expose
    public String passenger_name = "";

    @Expose
    public String waiting_time = "";

    @Expose
    public String passenger_email = "";

    @Expose
    public String passenger_alternative_mobile = "";

    @Expose
    public String passenger_mobile = "";

    @Expose
    public String passengers_number = "0";

    @Expose
    public String checkin_luggage = "0";

    @Expose
    public String hand_luggage = "0";

    @Expose
    public String infant_seats_number = "0";

    @Expose
    public String child_seats_number = "0";

    @Expose
    public String booster_seats_number = "0";

    @Expose
    public Boolean wheelchair = false;

    @Expose
    public String journey_type = CSBookingJourneyType.Later;

    /**
     * Reset to "0", together with duration, by Booking_Obj.prepareForPost for taxi-regime
     * bookings.
     */
    @Expose
    public String journey_distance = "0";

    @Expose
    public String duration = "0";

    @Expose
    public String pickup_lat = "0";

    @Expose
    public String pickup_lng = "0";

    /**
     * Booking_Obj.hasNoDropoff treats the dropoff as missing only when both this field and
     * dropoff_lng are each "0", "" or " ".
     */
    @Expose
    public String dropoff_lat = "0";

    @Expose
    public String send_to_driver_account = "0";

    @Expose
    public String dropoff_lng = "0";

    @Expose
    public String updated_at = "";

    @Expose
    public String enable_extra_discount = "0";

}
