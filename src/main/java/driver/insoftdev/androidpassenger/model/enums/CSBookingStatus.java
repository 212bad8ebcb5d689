/*
 * Lists the booking status strings as static fields; each value is identical to its field name, so
 * comparisons are exact and case-sensitive.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSBookingStatus {
    public static String
    Unallocated		= "Unallocated",
    PreAllocated 	= "PreAllocated",
    Allocated 		= "Allocated",
    Confirmed 	 	= "Confirmed",
    DOW 	 		= "DOW",
    DAP 	 		= "DAP",
    POB 	 		= "POB",
    Cancelled 		= "Cancelled",
    Done 	 		= "Done",
    Resume 	 		= "Resume";

    public CSBookingStatus()
    {

    }
}
