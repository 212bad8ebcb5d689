package driver.insoftdev.androidpassenger.model;

import java.io.Serializable;

/**
 * The client's card in plain text, as read from the user. It never goes to the server as it is:
 * EncryptionManager turns it into an SCCardDetails first.
 */
public class CardDetails implements Serializable {

    public String id_card;

    public String id_client;

    public String card_number;

    public String card_owner;

    public String cvc;

    public String expiry_month;

    public String expiry_year;

    public String cardHolderID;

    /**
     * Only the last four digits are shown, e.g. "**** **** **** 1234".
     */
    public String getRedactedCardNumber() {
        if (card_number == null)
            return "";
        String number = card_number.replace(" ", "");
        if (number.length() <= 4)
            return number;
        return "**** **** **** " + number.substring(number.length() - 4);
    }

}
