/*
 * Price breakdown of a booking, with every amount a string defaulting to "0", read and written by
 * Gson through @Expose. Booking_Obj.prepareForPost replaces it with a fresh instance for
 * taxi-regime bookings, so every amount goes back to "0" before posting.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BookingCharge implements Serializable {

    @Expose
    public String id_booking_charge;

    @Expose
    public String extra_card_payment = "0";

    @Expose
    public String base_journey_charge = "0";

    @Expose
    public String driver_base_journey_charge = "0";

    @Expose
    public String extra_baby_seat = "0";

    @Expose
    public String extra_stow = "0";

    @Expose
    public String duration_charge = "0";

    @Expose
    public String extra_waiting_time = "0";

    @Expose
    public String extra_car_type = "0";

    @Expose
    public String exception = "0";

    @Expose
    public String cash = "0";

    @Expose
    public String credit = "0";

    @Expose
    public String commission = "0";

    @Expose
    public String discount = "0";

    @Expose
    public String driver_tip = "0";

    /**
     * Kept as a string, so it must be parsed before any arithmetic.
     */
    @Expose
    public String total_journey = "0";

    @Expose
    public String driver_total_journey = "0";

    @Expose
    public String zone_extra_charge = "0";

    @Expose
    public String voucher_discount = "0";

    @Expose
    public String administration_fee = "0";

    @Expose
    public String vat = "0";

    @Expose
    public String driver_charges = "0";

    @Expose
    public String driver_earnings = "0";

    @Expose
    public String company_earnings = "0";

    @Expose
    public String pay_to_driver = "0";

    @Expose
    public String pay_to_company = "0";

    public static String VatValue = "value";
    public static String VatPercent = "percent";

}
