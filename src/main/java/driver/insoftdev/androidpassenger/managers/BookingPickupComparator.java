/*
 * Orders bookings by ascending pickup date, using the compareTo of whatever pickupDate() returns
 * for each booking.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.Comparator;

public class BookingPickupComparator implements Comparator<Booking_Obj> {
    @Override
    public int compare(Booking_Obj firstBooking, Booking_Obj secondBooking) {
        return firstBooking.pickupDate().compareTo(secondBooking.pickupDate());
    }
}
