/*
 * Supplies the airport, asap and later journey-type strings as static values for comparison.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSBookingJourneyType {

    public static String Airport = "airport";
    public static String Asap = "asap";
    public static String Later = "later";

    public CSBookingJourneyType()
    {

    }
}
