// Stand-in for the PayPal Android SDK 2.x (billing; it calls PayPal servers): the proof of an
// approved payment, naming the payment id the app then looks up on PayPal's REST API.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Collections;

public final class PaymentConfirmation implements Parcelable {
    private final String paymentId;

    public PaymentConfirmation(String paymentId) {
        this.paymentId = paymentId;
    }

    /** {"response":{"id":paymentId}} */
    public JSONObject toJSONObject() {
        return new JSONObject(Collections.singletonMap("response", Collections.singletonMap("id", paymentId)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
