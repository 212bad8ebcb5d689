/*
 * Gives the four payment status strings (paid, pending, cancelled, declined) as static fields.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSPaymentStatus {

    public static String
            Paid = "Paid",
            Pending = "Pending",
            Cancelled = "Cancelled",
            Declined = "Declined";

    public CSPaymentStatus() {

    }
}
