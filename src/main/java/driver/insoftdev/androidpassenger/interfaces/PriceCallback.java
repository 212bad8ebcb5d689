package driver.insoftdev.androidpassenger.interfaces;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

/**
 * Callback receiving a list of Booking_Obj, a total price that may be null, and an error string.
 */
public interface PriceCallback {
    void onComplete(ArrayList<Booking_Obj> bookings, Double totalPrice, String errorString);
}
