// Stand-in for the PayPal Android SDK 2.x (billing; it calls PayPal servers): the payment
// screen. Nobody can pay here: it shows nothing and finishes as canceled, so the payment stays
// unpaid. A test plays the user by handing a result back to the caller instead.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public final class PaymentActivity extends Activity {
    public static final String EXTRA_PAYPAL_CONFIGURATION = PayPalService.EXTRA_PAYPAL_CONFIGURATION;
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
