/*
 * Callback receiving a success flag, a message and an id_driver_to_car string.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface BookingConfirmedCallback {
    void onComplete(boolean success, String message, String id_driver_to_car);
}
