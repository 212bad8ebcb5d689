// Stand-in for the Braintree Android SDK 2.x API (billing; the real one does not load on a JVM):
// what an activity implements to receive nonces.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
