/*
 * Holds the payment-method labels as static strings; the cash value is lower-case and the credit
 * value contains a space, so matches must be exact.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSPaymentMethod {

    public static String
            Cash = "cash",
            Braintree = "Braintree",
            Credit = "Credit Online",
            Paypal = "PayPal",
            Stripe = "Stripe",
            JudoPay = "JudoPay",
            Invalid  = "Invalid";

    public CSPaymentMethod() {

    }
}
