/*
 * Plain holder for a socket message about a booking, with a dummy flag that starts as false and
 * the time it fired.
 */
package driver.insoftdev.androidpassenger.model;

import java.util.Date;

public class SocketNotification {
    public boolean isDummy = false;
    public String id_booking;
    public String message;
    public Date dateFired;
}
