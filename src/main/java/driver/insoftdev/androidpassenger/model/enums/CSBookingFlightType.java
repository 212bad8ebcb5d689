/*
 * Names the departure and arrival flight-direction strings as static values.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSBookingFlightType {

    public static String Departure = "departure";
    public static String Arrival = "arrival";

    public CSBookingFlightType()
    {

    }
}
