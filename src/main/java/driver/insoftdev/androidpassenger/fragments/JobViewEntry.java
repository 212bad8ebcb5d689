/*
 * Plain data holder for one row of job details. JobViewHandler fills the icon, its tap description
 * and the text, and addEntry turns these into views.
 */
package driver.insoftdev.androidpassenger.fragments;

import driver.insoftdev.androidpassenger.model.booking.BookingDriverTrackingHistory;

public class JobViewEntry {
    public String iconDescription;
    public int iconResourceID;
    public String entryText;
    public boolean topSeparator;
    public boolean bottomSeparator;
    public boolean isSecure;
    public boolean isInput;
    public boolean isBold;
    public BookingDriverTrackingHistory waitingDetails;
    public boolean isRating;
    public String comment;

    public JobViewEntry() {
        iconResourceID = 0;
    }
}
