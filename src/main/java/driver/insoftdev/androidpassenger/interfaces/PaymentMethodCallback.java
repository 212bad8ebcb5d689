package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.managers.PaymentMethod;

/**
 * Callback receiving the chosen PaymentMethod and an error string.
 */
public interface PaymentMethodCallback {
    void onComplete(PaymentMethod chosenMethod, String errorString);
}
