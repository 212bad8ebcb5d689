// Stand-in for the Braintree Android SDK 2.x API (billing; the real one does not load on a JVM):
// tokenizing a card. No gateway is asked: a card with a number and an expiry date gets a fresh
// random nonce, handed to the fragment's activity on the main looper when it listens for nonces.
// The nonce pays nothing by itself; the server decides what it is worth.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class Card {
    public static void tokenize(final BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (cardBuilder.isEmpty() || !(fragment.activity instanceof PaymentMethodNonceCreatedListener)) {
            return;
        }
        final PaymentMethodNonce nonce = new PaymentMethodNonce(UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((PaymentMethodNonceCreatedListener) fragment.activity).onPaymentMethodNonceCreated(nonce);
            }
        });
    }
}
