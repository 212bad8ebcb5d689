package driver.insoftdev.androidpassenger.model;

/**
 * A card as a scanner reports it, with the expiry kept apart from the number.
 */
public class SCCreditCard {

    public String cardNumber;

    public String expiryMonth;

    public String expiryYear;

    /**
     * Only the last four digits are shown, e.g. "**** **** **** 1234".
     */
    public String redactedCardNumber() {
        if (cardNumber == null)
            return "";
        String number = cardNumber.replace(" ", "");
        if (number.length() <= 4)
            return number;
        return "**** **** **** " + number.substring(number.length() - 4);
    }

}
