// Stand-in for card.io (io.card.payment; a camera scanner with native code whose classes fail JVM verification):
// the details read from a card.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike card.io's CreditCard, this one has no postalCode field and none of its helpers such as
 * getRedactedCardNumber or getCardType.
 */
public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String cardholderName;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String cardholderName) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.cardholderName = cardholderName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(cardholderName);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
