// Stand-in for the Braintree Android SDK 2.x API (billing; the real one does not load on a JVM):
// the card details to tokenize.
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardNumber;
    private String expirationDate;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    /** True while the number or the expiry date is missing. */
    public boolean isEmpty() {
        return cardNumber == null || cardNumber.isEmpty() || expirationDate == null || expirationDate.isEmpty();
    }
}
