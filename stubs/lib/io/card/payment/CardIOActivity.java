// Stand-in for card.io (io.card.payment; a camera scanner with native code whose classes fail JVM verification):
// the scanning screen. There is no camera to scan with: it shows nothing and finishes as canceled.
// A test plays the user by handing a CreditCard back under the extra "io.card.payment.scanResult" instead.
package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

public final class CardIOActivity extends Activity {
    public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
    public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
    public static final String EXTRA_REQUIRE_POSTAL_CODE = "io.card.payment.requirePostalCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
