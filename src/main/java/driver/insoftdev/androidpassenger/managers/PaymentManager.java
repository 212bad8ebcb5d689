/*
 * Runs the passenger's payment for one or more bookings, together with the card dialogs that
 * supply card details. selectPaymentGetPriceAndFinalizePaymentForBookings lets the user pick a
 * method, rebuilds each booking's route, reprices, and then calls payWith. payWith stores the
 * bookings, method, total and completion block on this instance, registers it as the static active
 * instance, and branches to cash, PayPal, Braintree or Instapago. Those branches finish in
 * updateCurrentBookingsPayment, which reports once through the stored block; most failures go
 * instead to paymentFailedForBookings for retry, method change or cancel. Results from external
 * activities come back through static methods, which forward them to the stored callback or the
 * active instance, so a flow must be started before its result arrives.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;

import com.android.volley.Request;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import driver.insoftdev.androidpassenger.Config;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.interfaces.PriceCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCreditCard;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBraintreeToken;
import driver.insoftdev.androidpassenger.serverQuery.SQPostBraintreeNonce;
import driver.insoftdev.androidpassenger.serverQuery.SQPostInstapagoPayment;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdatePayment;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentManager {
    /**
     * Request codes passed to startActivityForResult. The card.io and PayPal flows in this class
     * use codes 14 and 13; the Braintree code is not used in the shown code.
     */
    public static final int ACTIVITY_REQUEST_BRAINTREE = 12;
    public static final int ACTIVITY_REQUEST_PAYPAL = 13;
    public static final int ACTIVITY_REQUEST_CARD_IO = 14;

    /**
     * One pending card.io completion, shared by every instance. readUserCreditCard sets it and
     * cardIOActivityFinised fires it. Starting a second scan before the first returns replaces the
     * first scan's callback.
     */
    private static ObjectCallback cardIOReadCreditCard = null;
    /**
     * Rebuilt on every PayPal payment, then handed both to PayPalService and to the
     * PaymentActivity intent.
     */
    private static PayPalConfiguration payPalConfiguration;

    /**
     * Completion block of the current payWith call. updateCurrentBookingsPayment and the
     * direct-failure paths report through it, and paymentFailedForBookings passes it on to retries
     * so the original caller still gets the final result.
     */
    private ObjectCallback PaymentManagerFinishedPaymentBlock;
    /**
     * The bookings being paid. The payment branches write order_id and payment_status into them in
     * place before they are sent to the server.
     */
    private ArrayList<Booking_Obj> currentBookings;
    private ArrayList<String> currentBookingsIDs;
    private PaymentMethod currentPaymentMethod;
    private int numberOfPaymentIDRequestsStarted;
    private int numberOfPaymentIDRequestsFinished;
    /**
     * Counters for the per-booking update requests. The started count doubles as a flag: setting
     * it to zero after the first failure stops any later result from reporting again.
     */
    private int numberOfUpdatePaymentStatusRequestsStarted;
    private int numberOfUpdatePaymentStatusRequestsFinished;
    /**
     * Sum of every booking's total_journey, rounded to two decimals in payWith. The PayPal,
     * Braintree and Instapago requests use it as the amount.
     */
    private Double currentTotalPrice;
    /**
     * Instance that most recently called payWith. The static paypalActivityFinised and
     * braintreeActivityFinished forward results to it, because those callbacks arrive without a
     * reference to the manager.
     */
    private static PaymentManager activePaymentManagerInstance;
    public boolean paymentInProgress;

    /**
     * Available methods, in the order the picker shows them. selectPaymentMethod maps the picked
     * index straight back into this list, so titles and methods must stay parallel.
     */
    static ArrayList<PaymentMethod> paymentMethods;

    /**
     * Replaces the list reference without copying it. Later changes the caller makes to the list
     * are therefore seen here.
     */
    public static void setPaymentMethods(ArrayList<PaymentMethod> methods) {
        paymentMethods = methods;
    }

    public static ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public static String getDetailsStringFromCard(SCCreditCard card) {
        // Joins the redacted number, a space, and month and year separated by a slash. The values
        // are used as stored, without padding.
        return card.redactedCardNumber() + " " + card.expiryMonth + "/" + card.expiryYear;
    }

    /**
     * Looks up the display name for a stored method name. Returns the localized "unknown" text
     * when no list has been set or nothing matches.
     */
    public String getFriendlyPaymentNameFor(String paymentName) {
        if (paymentMethods != null) {
            for (PaymentMethod method : paymentMethods) {
                // The match ignores case, so "PayPal" finds a method named "paypal". The loop
                // returns the first method that matches.
                if (method.name.toLowerCase().equals(paymentName.toLowerCase())) {
                    return method.friendlyName;
                }
            }
        }
        return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);
    }

    public static String getDetailsStringFromCard(CardDetails card) {
        return card.getRedactedCardNumber() + " " + card.expiry_month + "/" + card.expiry_year;
    }

    /**
     * Opens the card.io scanner and delivers the scanned card, or an error, to completionBlock
     * once the scan activity reports back through cardIOActivityFinised. If the scan has no holder
     * name, the user is asked for one first.
     */
    public void readUserCreditCard(final ObjectCallback completionBlock) {
        // Saved statically because the scan result arrives later, in the static
        // cardIOActivityFinised, with no link to this call.
        cardIOReadCreditCard = new ObjectCallback() {
            @Override
            public void onComplete(Object object, final String cardIoError) {
                if (cardIoError.equals(SQError.NoErr)) {
                    final CardDetails card = (CardDetails) object;
                    // Both null and an empty owner count as missing, so the holder-name prompt is
                    // shown for either.
                    if (card.card_owner == null || card.card_owner.equals("")) {
                        requestCardHolderName(new ObjectCallback() {
                            @Override
                            public void onComplete(Object object, String errorString) {
                                // A cancelled or empty name prompt still yields a card with an
                                // empty owner, and the original no-error string is passed on.
                                // Declining to type a name therefore does not fail the scan.
                                final String cardHolderName = (errorString.equals(SQError.NoErr) && object != null) ? (String) object : "";
                                card.card_owner = cardHolderName;
                                if (completionBlock != null) {
                                    completionBlock.onComplete(card, cardIoError);
                                }
                            }
                        });
                    } else {
                        if (completionBlock != null) {
                            completionBlock.onComplete(card, cardIoError);
                        }
                    }
                } else {
                    if (completionBlock != null) {
                        completionBlock.onComplete(null, cardIoError);
                    }
                }
                // Runs synchronously after the branches above, so the static slot is cleared even
                // while the holder-name dialog is still open. That dialog's completion uses the
                // captured completionBlock, not the static field.
                cardIOReadCreditCard = null;
            }
        };

        Intent scanIntent = new Intent(AppSettings.getDefaultContext(), CardIOActivity.class);
        // card.io must collect expiry and CVV, but not a postal code. cardIOActivityFinised then
        // copies the expiry and CVV into the CardDetails.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        AppSettings.getDefaultActivity().startActivityForResult(scanIntent, ACTIVITY_REQUEST_CARD_IO);
    }

    /**
     * Shows the card summary in a list picker whose choices are titlesAlways plus cancelTitle, and
     * returns the chosen title as a string. Callers tell the options apart by comparing that
     * string to their own titles.
     */
    public void showCreditCardDetails(final CardDetails card, final String cancelTitle, final ArrayList titlesAlways, final StringCallback completionBlock) {
        String existingDetails = LocalizationManager.getLocalizedStringCapitalized(R.string.your_credit_card_details) + "\n" + getDetailsStringFromCard(card);
        // Appends to the caller's list, so the list passed in gains the cancel entry as a side
        // effect.
        titlesAlways.add(cancelTitle);
        GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card), existingDetails, titlesAlways, null, true, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                // Any picker error, such as a dismissal, is reported as if the cancel title had
                // been chosen.
                String selectedTitle = cancelTitle;
                if (errorString.equals(SQError.NoErr)) {
                    selectedTitle = (String) resultMap.get("MapKeyTitle");
                }

                if (completionBlock != null) {
                    completionBlock.onComplete(selectedTitle);
                }
            }
        });
    }

    /**
     * Account-screen card manager. It shows the given card, or the stored one, or scans and saves
     * a new one when none is stored. It offers replace, delete when the setting allows, and OK.
     * The completion gets an error string; a cancelled scan or OK counts as no error.
     */
    public void displayAccountCardDetails(final CardDetails cardToDisplay, final StringCallback completionBlock) {
        // Shared display step used by all three entry branches below. Choosing replace makes it
        // call displayAccountCardDetails again with the updated card, so the dialog reappears
        // after each replacement.
        final ObjectCallback showCardDetails = new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                final CardDetails cardDetails = (CardDetails) object;

                final String replaceTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.replace);
                final String okTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.ok);
                final String deleteTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.delete);

                ArrayList options = new ArrayList<>();
                options.add(replaceTitle);
                // Delete appears only when account settings enable card deletion. Otherwise the
                // only choices are replace and OK.
                if (AppSettings.getInstance().CSCreditCardDeletionEnabled) {
                    options.add(deleteTitle);
                }

                showCreditCardDetails(cardDetails, okTitle, options, new StringCallback() {
                    @Override
                    public void onComplete(final String selectedTitle) {
                        if (selectedTitle.equals(replaceTitle)) {
                            readUserCreditCard(new ObjectCallback() {
                                @Override
                                public void onComplete(Object object, String errorString) {
                                    final CardDetails card = (CardDetails) object;
                                    if (errorString.equals(SQError.NoErr)) {
                                        // The scanned fields are copied onto the existing record
                                        // instead of using the new object, so the record keeps its
                                        // id and client link for updateCurrentBookingsPayment's
                                        // sibling update call.
                                        cardDetails.card_number = card.card_number;
                                        cardDetails.card_owner = card.card_owner;
                                        cardDetails.expiry_month = card.expiry_month;
                                        cardDetails.expiry_year = card.expiry_year;
                                        cardDetails.cvc = card.cvc;

                                        AccountManager.getInstance().updateCreditCard(cardDetails, new ObjectCallback() {
                                            @Override
                                            public void onComplete(Object object, String errorString) {
                                                final CardDetails updatedCard = (CardDetails) object;
                                                if (errorString.equals(SQError.NoErr)) {
                                                    // Recursion: the updated card is shown again with
                                                    // the same completion block, so the caller is told
                                                    // only when the user finally leaves with OK,
                                                    // deletes, or a failure occurs.
                                                    displayAccountCardDetails(updatedCard, completionBlock);
                                                } else {
                                                    if (completionBlock != null) {
                                                        completionBlock.onComplete(errorString);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        if (completionBlock != null) {
                                            // A cancelled or failed scan during replace is
                                            // reported as no error, because the stored card is
                                            // unchanged.
                                            completionBlock.onComplete(SQError.NoErr);
                                        }
                                    }
                                }
                            });
                        } else if (selectedTitle.equals(deleteTitle)) {
                            // Deletion result and its error string go straight to the caller's
                            // block through AccountManager.
                            AccountManager.getInstance().deleteCreditCard(cardDetails.id_card, completionBlock);
                        } else {
                                if (completionBlock != null) {
                                    completionBlock.onComplete(SQError.NoErr);
                                }
                        }
                    }
                });
            }
        };

        // A null card means the stored card is fetched first. If none is stored, the user scans
        // one and it is saved before being shown.
        if (cardToDisplay == null) {
            AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                @Override
                public void onComplete(Object object, String errorString) {
                    final CardDetails storedCard = (CardDetails) object;
                    if (storedCard == null) {
                        readUserCreditCard(new ObjectCallback() {
                            @Override
                            public void onComplete(Object object, String errorString) {
                                if (errorString.equals(SQError.NoErr)) {
                                    CardDetails card = (CardDetails) object;
                                    AccountManager.getInstance().saveCreditCard(card, new ObjectCallback() {
                                        @Override
                                        public void onComplete(Object object, String errorString) {
                                            if (errorString.equals(SQError.NoErr)) {
                                                final CardDetails newCard = (CardDetails) object;
                                                showCardDetails.onComplete(newCard, errorString);
                                            } else {
                                                if (completionBlock != null) {
                                                    completionBlock.onComplete(errorString);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    if (completionBlock != null) {
                                        // Cancelling the very first scan also reports no error,
                                        // leaving the account without a card.
                                        completionBlock.onComplete(SQError.NoErr);
                                    }
                                }


                            }
                        });
                    } else {
                        showCardDetails.onComplete(storedCard, SQError.NoErr);
                    }
                }
            });
        } else {
            showCardDetails.onComplete(cardToDisplay, SQError.NoErr);
        }
    }

    /**
     * Payment-flow variant of the card dialog. Its completion gets the chosen card with no error,
     * or null with an error string. Choosing cancel produces the localized "you canceled" error,
     * so payment callers treat it as a failure.
     */
    public void getCreditCardDetails(final CardDetails storedCard, final ObjectCallback completionBlock) {
        final ObjectCallback showCardDetails = new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                final CardDetails cardDetails = (CardDetails) object;

                final String replaceTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.replace);
                final String useTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.use);
                // Cancel is added last by showCreditCardDetails, after replace and use.
                final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

                ArrayList options = new ArrayList<>();
                options.add(replaceTitle);
                options.add(useTitle);

                showCreditCardDetails(cardDetails, cancelTitle, options, new StringCallback() {
                    @Override
                    public void onComplete(final String selectedTitle) {
                        if (selectedTitle.equals(replaceTitle)) {
                            readUserCreditCard(new ObjectCallback() {
                                @Override
                                public void onComplete(Object object, String errorString) {
                                    final CardDetails card = (CardDetails) object;
                                    if (errorString.equals(SQError.NoErr)) {
                                        // Fields are copied onto the existing record so that
                                        // updateCurrentBookingsPayment's sibling update keeps the
                                        // stored card's identity.
                                        cardDetails.card_number = card.card_number;
                                        cardDetails.card_owner = card.card_owner;
                                        cardDetails.expiry_month = card.expiry_month;
                                        cardDetails.expiry_year = card.expiry_year;
                                        cardDetails.cvc = card.cvc;

                                        AccountManager.getInstance().updateCreditCard(cardDetails, new ObjectCallback() {
                                            @Override
                                            public void onComplete(Object object, String errorString) {
                                                CardDetails updatedCard = (CardDetails) object;
                                                if (errorString.equals(SQError.NoErr)) {
                                                    // Shows the dialog again with the updated card, so
                                                    // the user confirms with use before payment
                                                    // continues.
                                                    getCreditCardDetails(updatedCard, completionBlock);
                                                } else {
                                                    if (completionBlock != null) {
                                                        completionBlock.onComplete(null, errorString);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        if (completionBlock != null) {
                                            // Unlike the account variant, a failed or cancelled
                                            // replacement scan is passed on as an error, which
                                            // ends card selection.
                                            completionBlock.onComplete(null, errorString);
                                        }
                                    }
                                }
                            });
                        } else if (selectedTitle.equals(useTitle)) {
                            if (completionBlock != null) {
                                // Only this branch returns a card. Every other exit passes null or
                                // the object from a failed step.
                                completionBlock.onComplete(cardDetails, SQError.NoErr);
                            }
                        } else {
                            if (completionBlock != null) {
                                completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                            }
                        }
                    }
                });
            }
        };

        // Same lookup chain as the account variant: given card, else stored card, else scan and
        // save a new one.
        if (storedCard == null) {
            AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                @Override
                public void onComplete(Object object, String errorString) {
                    final CardDetails storedCard = (CardDetails) object;
                    if (storedCard == null) {
                        readUserCreditCard(new ObjectCallback() {
                            @Override
                            public void onComplete(Object object, String errorString) {
                                if (errorString.equals(SQError.NoErr)) {
                                    CardDetails card = (CardDetails) object;
                                    AccountManager.getInstance().saveCreditCard(card, new ObjectCallback() {
                                        @Override
                                        public void onComplete(Object object, String errorString) {
                                            if (errorString.equals(SQError.NoErr)) {
                                                final CardDetails newCard = (CardDetails) object;
                                                showCardDetails.onComplete(newCard, errorString);
                                            } else {
                                                if (completionBlock != null) {
                                                    completionBlock.onComplete(object, errorString);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    if (completionBlock != null) {
                                        // The scan's own error string, for example "you canceled",
                                        // is passed on unchanged.
                                        completionBlock.onComplete(object, errorString);
                                    }
                                }
                            }
                        });
                    } else {
                        showCardDetails.onComplete(storedCard, SQError.NoErr);
                    }
                }
            });
        } else {
            showCardDetails.onComplete(storedCard, SQError.NoErr);
        }
    }

    /**
     * Asks for the card holder's name in a one-field dialog. A done press gives the field text
     * with no error; a cancel press gives null and a "you canceled" error.
     */
    public void requestCardHolderName(final ObjectCallback callback) {
        final String doneTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.done);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

        GlobalNotifier.displayMultiDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_details), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_name), doneTitle, cancelTitle, new ArrayList<String>() {{
            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_holder_name));
        }}, new MultiDialogCallback() {
            @Override
            public void onComplete(String selectedTitle, List fieldsData) {
                if (selectedTitle.equals(doneTitle)) {
                    if (callback != null) {
                        // fieldsData holds one entry per field label in the list above, so index 0
                        // is the name typed in.
                        callback.onComplete(fieldsData.get(0), SQError.NoErr);
                    }
                } else if (selectedTitle.equals(cancelTitle)) {
                    if (callback != null) {
                        callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                    }
                }
            }
        }, AppSettings.getDefaultContext());
    }

    /**
     * Same dialog pattern as requestCardHolderName, but the single field collects the holder ID
     * used by validateInstapagoCard.
     */
    public void requestCardHolderID(final ObjectCallback callback) {
        final String doneTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.done);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

        GlobalNotifier.displayMultiDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.card_details), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_ID), doneTitle, cancelTitle, new ArrayList<String>() {{
            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_card_holder_ID));
        }}, new MultiDialogCallback() {
            @Override
            public void onComplete(String selectedTitle, List fieldsData) {
                if (selectedTitle.equals(doneTitle)) {
                    if (callback != null) {
                        callback.onComplete(fieldsData.get(0), SQError.NoErr);
                    }
                } else if (selectedTitle.equals(cancelTitle)) {
                    if (callback != null) {
                        callback.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                    }
                }
            }
        }, AppSettings.getDefaultContext());
    }

    /**
     * Entry point for the card.io result. A null cardInfo means the scan produced no card and is
     * reported as the user cancelling. Either way the result goes to the pending static callback,
     * if one is set.
     */
    public static void cardIOActivityFinised(CreditCard cardInfo) {
        CardDetails card = null;
        String errorString = SQError.NoErr;
        if (cardInfo != null) {
            card = new CardDetails();
            card.card_number = cardInfo.cardNumber;
            // String concatenation turns card.io's integer month and year into text. Braintree
            // later joins them as month/year.
            card.expiry_year = "" + cardInfo.expiryYear;
            card.expiry_month = "" + cardInfo.expiryMonth;
            card.cvc = "" + cardInfo.cvv;
            card.card_owner = cardInfo.cardholderName;
            // Links the new card to the signed-in client, which saveCreditCard needs when it
            // stores the card.
            card.id_client = AccountManager.getInstance().Client.id_client;
        } else {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled);
        }

        // With no pending read, for example after the callback was already cleared, the result is
        // dropped.
        if (cardIOReadCreditCard != null) {
            cardIOReadCreditCard.onComplete(card, errorString);
        }
    }

    /**
     * Starts a payment and registers this instance as active so activity results can find it.
     * Every booking's payment fields are rewritten by the chosen branch, and the outcome reaches
     * completionBlock once, through updateCurrentBookingsPayment or a failure path.
     */
    public void payWith(PaymentMethod paymentMethod, ArrayList<Booking_Obj> bookingObjects, ObjectCallback completionBlock) {
        activePaymentManagerInstance = this;
        PaymentManagerFinishedPaymentBlock = completionBlock;
        currentBookings = bookingObjects;
        currentBookingsIDs = new ArrayList<>();
        currentPaymentMethod = paymentMethod;
        boolean isTaxiRegime = false;

        // If any booking is a taxi-regime booking, the whole batch goes through the pending,
        // no-charge path below, whatever method was chosen.
        for (Booking_Obj someBookingObj : bookingObjects) {
            currentBookingsIDs.add(someBookingObj.Booking.id_booking);
            if (someBookingObj.isTaxiRegimeBooking) {
                isTaxiRegime = true;
            }
        }

        // Updates the text of the loading indicator while the payment runs.
        NotificationCenter.postNotification(NotificationCenter.CSLoadingManagerUpdateText, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.waiting_for_payment));

        currentTotalPrice = 0.0d;
        for (Booking_Obj someBooking : bookingObjects) {
            // total_journey is stored as text and parsed here. Every booking's charge is added, so
            // a multi-booking payment is charged once for the combined amount.
            currentTotalPrice += Double.parseDouble(someBooking.BookingCharge.total_journey);
        }
        // Rounds to cents. For example, 12.3 + 7.456 = 19.756, times 100 is 1975.6, Math.round
        // gives 1976, and dividing by 100.0 gives 19.76.
        currentTotalPrice = Math.round(currentTotalPrice * 100) / 100.0d;

        if (isTaxiRegime) {
            // Taxi-regime bookings are not charged here. They are marked pending with an empty
            // order id and sent straight to the server.
            for (Booking_Obj someBooking : currentBookings) {
                someBooking.Payment.order_id = "";
                someBooking.Payment.payment_status = CSPaymentStatus.Pending;
            }
            updateCurrentBookingsPayment();
        } else if (paymentMethod.name.toLowerCase().equals("paypal")) {
            payWithPayPal();
        } else if (paymentMethod.name.toLowerCase().equals("cash")) {
            payCash();
        } else if (paymentMethod.name.toLowerCase().equals("judopay") || paymentMethod.name.toLowerCase().equals("stripe")) {
            // no payment flow is started for these methods
        } else if (paymentMethod.name.toLowerCase().equals("braintree")) {
            payWithBraintree();
        } else if (paymentMethod.name.toLowerCase().equals("instapago")) {
            payWithInstapago();
        } else {
            // Reported directly to the caller, not through paymentFailedForBookings, so no retry
            // or change option is offered.
            PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_initiate_payment_not_supported));
        }
    }

    // ============================================================================================
    // #region Cash
    // ============================================================================================

    private void payCash() {
        // Cash needs no gateway. Each booking becomes pending with an empty order id, and the
        // update requests report the result.
        for (Booking_Obj someBooking : currentBookings) {
            someBooking.Payment.order_id = "";
            someBooking.Payment.payment_status = CSPaymentStatus.Pending;
        }
        updateCurrentBookingsPayment();
    }

    // ============================================================================================
    // #endregion
    // #region PayPal
    // ============================================================================================

    private void payWithPayPal() {
        // Uses the merchant ID from app settings as the PayPal client id. CSLocalTesting selects
        // the sandbox environment, and otherwise production is used.
        payPalConfiguration = new PayPalConfiguration().clientId(AppSettings.getInstance().CSPaymentPayPalMerchantID);
        if (!Config.CSLocalTesting)
            payPalConfiguration = payPalConfiguration.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION);
        else
            payPalConfiguration = payPalConfiguration.environment(PayPalConfiguration.ENVIRONMENT_SANDBOX);
        // Turns off direct card entry in the PayPal screen, so the user pays with a PayPal account
        // only.
        payPalConfiguration.acceptCreditCards(false);

        // Starts PayPalService with the same configuration before the payment screen is opened.
        Intent serviceIntent = new Intent(AppSettings.getDefaultContext(), PayPalService.class);
        serviceIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);
        AppSettings.getDefaultContext().startService(serviceIntent);

        // Built before the amount check. BigDecimal.valueOf uses the double's decimal text, so
        // 19.76 becomes 19.76 and not a long binary fraction. The description lists the booking
        // IDs, and the sale intent asks for an immediate charge.
        PayPalPayment payment = new PayPalPayment(BigDecimal.valueOf(currentTotalPrice), AppSettings.getInstance().CSLocalizationCurrencyCode, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_for_booking) + " " + BookingManager.getBookingIDsForBookings(currentBookings), PayPalPayment.PAYMENT_INTENT_SALE);

        // A zero or negative total skips the retry dialog and fails straight to the caller, with a
        // request to contact support.
        if (currentTotalPrice <= 0) {
            PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_payment_value) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));
        } else if (payment.isProcessable() == false) {
            // The PayPal SDK rejected the payment object; the message shown to the user includes
            // the currency code from settings.
            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.paypal_cannot_process_payment) + "\n" + AppSettings.getInstance().CSLocalizationCurrencyCode);
        } else {
            Intent paymentIntent = new Intent(AppSettings.getDefaultContext(), PaymentActivity.class);
            paymentIntent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, payPalConfiguration);
            paymentIntent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
            // The PayPal screen's result comes back through the activity using request code 13,
            // and then through paypalActivityFinised.
            AppSettings.getDefaultActivity().startActivityForResult(paymentIntent, ACTIVITY_REQUEST_PAYPAL);
        }
    }

    /**
     * Forwards the PayPal result to the instance that started the payment. A result arriving when
     * no payment was started is ignored.
     */
    public static void paypalActivityFinised(PaymentConfirmation paymentConfirmation, String errorString) {
        if (activePaymentManagerInstance != null) {
            activePaymentManagerInstance.finishPayPalTransaction(paymentConfirmation, errorString);
        }
    }

    /**
     * Checks that PayPal returned a confirmation, then verifies the sale through PayPal's REST
     * API. It first gets an OAuth token with the merchant credentials, then reads the payment by
     * its id. On success it stores the sale id as each booking's order id and marks the bookings
     * paid.
     */
    public void finishPayPalTransaction(final PaymentConfirmation paymentConfirmation, String errorString) {
        if (!errorString.equals(SQError.NoErr)) {
            paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
        } else {
            try {
                // A null confirmation, or one that cannot be turned into JSON, is treated as an
                // unexpected error and opens the retry dialog.
                if (paymentConfirmation != null) {
                    JSONObject confirmObject = paymentConfirmation.toJSONObject();
                } else {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                }
            } catch (Exception e) {
                errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
            }

            if (!errorString.equals(SQError.NoErr)) {
                paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
            } else {
                // Shared final step of the verification chain. Any error is shown as a warning,
                // but the bookings are still sent to the server; on failure they keep whatever
                // payment fields they already had.
                final MapCallback finalizePayment = new MapCallback() {
                    @Override
                    public void onComplete(String errorString, Map resultMap) {
                        if (!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayWarningMessage(errorString);
                        }

                        updateCurrentBookingsPayment();
                    }
                };

                // OAuth client-credentials request. It is sent as a form post with the merchant ID
                // and secret as credentials, and bypasses the app's own API base URL and default
                // credentials.
                final ServerQuery getAuthTokens = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.POST);
                getAuthTokens.useDefaultCredentials = false;
                getAuthTokens.useDefaultApi = false;
                getAuthTokens.SetToForm(true);
                getAuthTokens.SetCredentials(AppSettings.getInstance().CSPaymentPayPalMerchantID, AppSettings.getInstance().CSPaymentPayPalMerchantSecret);
                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("grant_type", "client_credentials");
                } catch (Exception e) {
                }
                getAuthTokens.SetPostParams(postParams);
                if (Config.CSLocalTesting) {
                    getAuthTokens.SetResourceURL(AppSettings.CSPayPalSandboxApiURL + "v1/oauth2/token");
                } else {
                    getAuthTokens.SetResourceURL(AppSettings.CSPayPalLiveApiURL + "v1/oauth2/token");
                }
                getAuthTokens.SetResultCallback(new SQResult() {
                    public void onComplete() {
                        String accessToken = null;
                        String paymentID = null;
                        String finalErrorString = SQError.NoErr;
                        try {
                            // getString throws when a key is missing, and so does any failed read
                            // of the response or the confirmation. Every such case ends in the
                            // same "send payment details failed" message.
                            accessToken = getAuthTokens.serverResponse.getString("access_token");
                            String appId = getAuthTokens.serverResponse.getString("app_id");
                            JSONObject confirmObject = paymentConfirmation.toJSONObject();
                            // The PayPal payment id is read from the confirmation's "response"
                            // object and used to look the payment up.
                            paymentID = confirmObject.getJSONObject("response").getString("id");
                        } catch (Exception e) {
                            finalErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed);
                        }

                        if (finalErrorString.equals(SQError.NoErr)) {
                            // GET request for the payment, authorised with the bearer token just
                            // obtained. It also bypasses the app's default API and credentials.
                            final ServerQuery getTransaction = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.GET);
                            if (Config.CSLocalTesting) {
                                getTransaction.SetResourceURL(AppSettings.CSPayPalSandboxApiURL + "v1/payments/payment/" + paymentID);
                            } else {
                                getTransaction.SetResourceURL(AppSettings.CSPayPalLiveApiURL + "v1/payments/payment/" + paymentID);
                            }
                            getTransaction.useDefaultCredentials = false;
                            getTransaction.useDefaultApi = false;
                            getTransaction.OAuthToken = accessToken;
                            getTransaction.SetResultCallback(new SQResult() {
                                public void onComplete() {
                                    String transactionErrorString = SQError.NoErr;
                                    if (getTransaction.errorString.equals(SQError.NoErr)) {
                                        String transactionID = null;
                                        try {
                                            // Takes the sale id from the first transaction's first
                                            // related resource. A payment whose response has no
                                            // sale at that position ends in the failure message.
                                            transactionID = getTransaction.serverResponse.getJSONArray("transactions").getJSONObject(0).getJSONArray("related_resources").getJSONObject(0).getJSONObject("sale").getString("id");
                                        } catch (Exception e) {
                                            transactionErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed);
                                        }

                                        if (transactionErrorString.equals(SQError.NoErr)) {
                                            // All bookings share the one PayPal sale id, because
                                            // they were paid together as one combined total.
                                            for (Booking_Obj someBooking : currentBookings) {
                                                someBooking.Payment.order_id = transactionID;
                                                someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                                            }
                                        }
                                    } else {
                                        transactionErrorString = getTransaction.errorString;
                                    }
                                    finalizePayment.onComplete(transactionErrorString, null);
                                }
                            });
                            getTransaction.Start();
                        } else {
                            finalizePayment.onComplete(finalErrorString, null);
                        }
                    }
                });
                getAuthTokens.Start();
            }
        }
    }

    // ============================================================================================
    // #endregion
    // #region Braintree
    // ============================================================================================

    private void payWithBraintree() {
        // With automatic credit enabled, the app takes no card here. Bookings are marked pending
        // with an empty order id and sent to the server as for cash.
        if (AppSettings.getInstance().CSPaymentAutomaticCredit) {
            for (Booking_Obj someBooking : currentBookings) {
                someBooking.Payment.order_id = "";
                someBooking.Payment.payment_status = CSPaymentStatus.Pending;
            }
            updateCurrentBookingsPayment();
        } else {
            // Fetches a Braintree client token from the server, asks for card details, then
            // tokenizes the card. Each failed step opens the retry dialog.
            final SQGetBraintreeToken getBraintreeToken = new SQGetBraintreeToken(AppSettings.getDefaultContext());
            getBraintreeToken.Start(new SQResult() {
                @Override
                public void onComplete() {
                    if (!getBraintreeToken.errorString.equals(SQError.NoErr)) {
                        paymentFailedForBookings(currentPaymentMethod, currentBookings, getBraintreeToken.errorString);
                    } else {
                        if (getBraintreeToken.token == null) {
                            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.initialize_payment_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_client_token));
                        } else {
                            getCreditCardDetails(null, new ObjectCallback() {
                                @Override
                                public void onComplete(Object object, String callbackErrorString) {
                                    if (callbackErrorString.equals(SQError.NoErr)) {
                                        CardDetails card = (CardDetails) object;
                                        if (card == null) {
                                            paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                        } else {
                                            BraintreeFragment mBraintreeFragment = null;
                                            try {
                                                // Creating the Braintree fragment with the server
                                                // token can throw. The exception is turned into an
                                                // unexpected-error message below.
                                                mBraintreeFragment = BraintreeFragment.newInstance(AppSettings.getDefaultActivity(), getBraintreeToken.token);
                                            } catch (Exception e) {
                                                callbackErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                                            }

                                            if (!callbackErrorString.equals(SQError.NoErr)) {
                                                paymentFailedForBookings(currentPaymentMethod, currentBookings, callbackErrorString);
                                            } else {
                                                // Only the card number and a month/year expiry go
                                                // into the tokenize request. The CVC and owner on
                                                // the card are not sent.
                                                CardBuilder cardBuilder = new CardBuilder()
                                                        .cardNumber(card.card_number)
                                                        .expirationDate(card.expiry_month + "/" + card.expiry_year);
                                                // Nothing waits for tokenize. The payment continues
                                                // only when braintreeActivityFinished is later
                                                // called with a nonce or an error.
                                                Card.tokenize(mBraintreeFragment, cardBuilder);
                                            }
                                        }
                                    } else {
                                        paymentFailedForBookings(currentPaymentMethod, currentBookings, callbackErrorString);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards a Braintree nonce, or an error, to the instance that started the payment. The call
     * is ignored when no payment is active.
     */
    public static void braintreeActivityFinished(String nonce, String errorString) {
        if (activePaymentManagerInstance != null) {
            activePaymentManagerInstance.finishBraintreeTransaction(nonce, errorString);
        }
    }

    /**
     * Posts the nonce and the rounded total to the server. On success it stores the returned
     * transaction id as each booking's order id, marks them paid, and sends the updates; errors
     * open the retry dialog.
     */
    public void finishBraintreeTransaction(final String nonce, String errorString) {
        final JSONObject nonceDict = new JSONObject();
        if (errorString.equals(SQError.NoErr)) {
            try {
                nonceDict.put("paymentMethodNonce", nonce);
                // JSONObject.put rejects only non-finite numbers here, so the catch applies if the
                // total is NaN or infinite.
                nonceDict.put("amount", currentTotalPrice);
            } catch (Exception ex) {
                errorString = ex.getLocalizedMessage();
            }
        }

        if (errorString.equals(SQError.NoErr)) {
            final SQPostBraintreeNonce postBraintreeNonce = new SQPostBraintreeNonce(AppSettings.getDefaultContext());
            postBraintreeNonce.Start(nonceDict, new SQResult() {
                @Override
                public void onComplete() {
                    if (postBraintreeNonce.errorString.equals(SQError.NoErr)) {
                        for (Booking_Obj someBooking : currentBookings) {
                            someBooking.Payment.order_id = postBraintreeNonce.transactionId;
                            someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                        }
                        updateCurrentBookingsPayment();
                    } else {
                        paymentFailedForBookings(currentPaymentMethod, currentBookings, postBraintreeNonce.errorString);
                    }
                }
            });
        } else {
            paymentFailedForBookings(currentPaymentMethod, currentBookings, errorString);
        }
    }

    // ============================================================================================
    // #endregion
    // #region Instapago
    // ============================================================================================

    public void payWithInstapago() {
        // Final step, run once a card has its owner and holder ID. It requires number and expiry,
        // posts the payment, then shows the returned voucher. The bookings are marked paid only
        // when the user closes that voucher dialog.
        final ObjectCallback payWithStoredCard = new ObjectCallback() {
            @Override
            public void onComplete(Object object, String callbackErrorString) {
                final CardDetails card = (CardDetails) object;

                // A card missing its number or either expiry part fails before any request is
                // sent.
                if (card == null || card.card_number == null || card.expiry_year == null || card.expiry_month == null) {
                    paymentFailedForBookings(currentPaymentMethod, currentBookings, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                } else {
                    final SQPostInstapagoPayment postInstapago = new SQPostInstapagoPayment(AppSettings.getDefaultContext());
                    // The description lists the booking IDs, and the amount is the rounded
                    // combined total.
                    postInstapago.Start(card, LocalizationManager.getLocalizedStringCapitalized(R.string.payment_for_booking) + " : " + BookingManager.getBookingIDsForBookings(currentBookings), currentTotalPrice, new SQResult() {
                        @Override
                        public void onComplete() {
                            if (postInstapago.errorString.equals(SQError.NoErr)) {
                                String htmlString = "";
                                htmlString += "<html>";
                                htmlString += "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head>";
                                htmlString += "<body>";
                                // fromHtml followed by toString decodes entities into text. A
                                // voucher sent as escaped markup, such as &lt;table&gt;, therefore
                                // comes out as real <table> tags for the web view; real tags in
                                // the input would be dropped.
                                String voucher = Html.fromHtml(postInstapago.voucher).toString();
                                // Centers the voucher by adding an align attribute to every
                                // opening table tag before the body is closed.
                                htmlString = new StringBuilder().append(htmlString).append(voucher.replaceAll("<table ", "<table align=\"center\"")).toString();
                                htmlString += "</body>";
                                htmlString += "</html>";

                                SimpleWebViewDialogFragment webView = new SimpleWebViewDialogFragment();
                                webView.htmlStringToLoad = htmlString;
                                webView.isFullScreen = false;
                                // The bookings are updated only after the dialog is dismissed.
                                // Until the user closes the voucher, the completion block is not
                                // called.
                                webView.dismissBlock = new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        for (Booking_Obj someBooking : currentBookings) {
                                            someBooking.Payment.order_id = postInstapago.transactionId;
                                            someBooking.Payment.payment_status = CSPaymentStatus.Paid;
                                        }
                                        updateCurrentBookingsPayment();
                                    }
                                };
                                // Assumes the default activity is a FragmentActivity, since the
                                // cast is needed to get its support fragment manager.
                                FragmentManager fragmentManager = ((FragmentActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager();
                                webView.show(fragmentManager, "simpleWebViewDialog");

                                GlobalNotifier.displayInfoMessage(postInstapago.message);
                            } else {
                                paymentFailedForBookings(currentPaymentMethod, currentBookings, postInstapago.errorString);
                            }
                        }
                    });
                }
            }
        };

        // Card selection comes first, then validation of owner and holder ID. Cancelling or
        // failing at either step opens the retry dialog.
        getCreditCardDetails(null, new ObjectCallback() {
            @Override
            public void onComplete(Object object, String callbackErrorString) {
                final CardDetails storedCard = (CardDetails) object;
                if (callbackErrorString.equals(SQError.NoErr)) {
                    validateInstapagoCard(storedCard, new ObjectCallback() {
                        @Override
                        public void onComplete(Object object, String callbackErrorString) {
                            if (callbackErrorString.equals(SQError.NoErr)) {
                                payWithStoredCard.onComplete(object, callbackErrorString);
                            } else {
                                paymentFailedForBookings(currentPaymentMethod, currentBookings, callbackErrorString);
                            }
                        }
                    });
                } else {
                    paymentFailedForBookings(currentPaymentMethod, currentBookings, callbackErrorString);
                }
            }
        });
    }

    /**
     * Makes sure the card has both an owner name and a holder ID, asking for each one that is
     * missing. It re-runs itself after each answer, so a card lacking both gets two prompts in
     * order: name first, then ID.
     */
    public void validateInstapagoCard(final CardDetails cardDetails, final ObjectCallback completionBlock) {
        // Only null counts as missing here. An empty name already on the card passes without a
        // prompt.
        if (cardDetails.card_owner == null) {
            requestCardHolderName(new ObjectCallback() {
                @Override
                public void onComplete(Object object, String errorString) {
                    if (errorString.equals(SQError.NoErr)) {
                        cardDetails.card_owner = (String) object;
                        validateInstapagoCard(cardDetails, completionBlock);
                    } else {
                        // A cancelled prompt ends validation with the prompt's error, and the card
                        // is not returned.
                        completionBlock.onComplete(null, errorString);
                    }
                }
            });
        } else if (cardDetails.cardHolderID == null) {
            requestCardHolderID(new ObjectCallback() {
                @Override
                public void onComplete(Object object, String errorString) {
                    if (errorString.equals(SQError.NoErr)) {
                        cardDetails.cardHolderID = (String) object;
                        validateInstapagoCard(cardDetails, completionBlock);
                    } else {
                        completionBlock.onComplete(null, errorString);
                    }
                }
            });
        } else {
            completionBlock.onComplete(cardDetails, SQError.NoErr);
        }
    }

    // ============================================================================================
    // #endregion
    // #region Update Booking Status
    // ============================================================================================

    public void updateCurrentBookingsPayment() {
        // Sends one update request per booking, carrying its order_id and payment_status, and
        // reports once. Success is reported when all have finished without error; failure is
        // reported at the first error. With an empty list no request starts, so nothing is
        // reported from here.
        NotificationCenter.postNotification(NotificationCenter.CSLoadingManagerUpdateText, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sending_payment_details));
        numberOfUpdatePaymentStatusRequestsStarted = currentBookings.size();
        numberOfUpdatePaymentStatusRequestsFinished = 0;
        for (Booking_Obj someBooking : currentBookings) {
            final SQUpdatePayment request = new SQUpdatePayment(AppSettings.getDefaultContext());
            request.StartUpdateForBooking(someBooking, new SQResult() {
                public void onComplete() {
                    // Finished is counted before the error check, so success fires only when the
                    // last request completes. For example, with 3 bookings the block fires when
                    // finished reaches 3.
                    numberOfUpdatePaymentStatusRequestsFinished++;
                    if (request.errorString.equals(SQError.NoErr)) {
                        // Any success that arrives after a failure sees started at 0, which never
                        // equals a finished count above 0, so no second report is made.
                        if (numberOfUpdatePaymentStatusRequestsStarted == numberOfUpdatePaymentStatusRequestsFinished) {
                            PaymentManagerFinishedPaymentBlock.onComplete(currentBookings, request.errorString); // success!
                        }
                    } else if (numberOfUpdatePaymentStatusRequestsStarted > 0) {
                        // Zeroing started makes this the only failure report. For example, if the
                        // 2nd of 3 requests fails, a failure from the 3rd sees started as 0 and
                        // stays silent.
                        numberOfUpdatePaymentStatusRequestsStarted = 0;
                        PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.send_payment_details_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support) + "\n\n" + request.errorString);
                    }
                }
            });
        }
    }

    // ============================================================================================
    // #endregion
    // #region Select payment and finalize booking
    // ============================================================================================

    public void selectPaymentGetPriceAndFinalizePaymentForBookings(ArrayList<Booking_Obj> bookingObjects, final ObjectCallback completionBlock) {
        // Convenience overload for a normal booking, where the post-booking cash check does not
        // apply.
        selectPaymentGetPriceAndFinalizePaymentForBookings(bookingObjects, false, completionBlock);
    }

    /**
     * Refreshes payment settings, lets the user pick a method, rebuilds each booking's route, and
     * requests a price. For non-cash methods it asks the user to confirm the total before calling
     * payWith. The completion gets payWith's result, or null and an error when a step fails or the
     * user cancels.
     */
    public void selectPaymentGetPriceAndFinalizePaymentForBookings(final ArrayList<Booking_Obj> bookingObjects, final boolean isPostBooking, final ObjectCallback completionBlock) {
        AppSettings.getInstance().getPaymentDetails(new StringCallback() {
            @Override
            public void onComplete(String errorString) {
                if (errorString.equals(SQError.NoErr)) {
                    PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                        @Override
                        public void onComplete(final PaymentMethod chosenMethod, String errorString) {
                            if (errorString.equals(SQError.NoErr)) {
                                // For a post-booking payment only the first booking is checked. If
                                // it was already cash and cash is picked again, the request is
                                // refused.
                                if (isPostBooking && (bookingObjects.get(0)).Booking.payment_method.equals(CSPaymentMethod.Cash) && chosenMethod.name.toString().equals(CSPaymentMethod.Cash.toLowerCase())) {
                                    // payment method error in post booking
                                    completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_method_was_already_cash));
                                } else {
                                    // Every booking gets the chosen method name, and its route is
                                    // rebuilt from scratch before repricing.
                                    for (Booking_Obj someBooking : bookingObjects) {
                                        someBooking.Booking.payment_method = chosenMethod.name;
                                        // Points are added in order: pickup, then each waypoint,
                                        // then dropoff. A booking with two waypoints and a dropoff
                                        // gets four points.
                                        someBooking.RouteInfo.points_list = new ArrayList<>();

                                        RouteCheckpoint pickup = new RouteCheckpoint();
                                        pickup.lat = someBooking.Booking.pickup_lat;
                                        pickup.lng = someBooking.Booking.pickup_lng;
                                        pickup.address = someBooking.Booking.pickup_address;
                                        pickup.type = RouteCheckpoint.RouteCheckpointTypePickup;
                                        someBooking.RouteInfo.points_list.add(pickup);

                                        for (RouteCheckpoint viaCheckpoint : someBooking.JourneyWaypoint) {
                                            RouteCheckpoint via = new RouteCheckpoint();
                                            via.lat = viaCheckpoint.lat;
                                            via.lng = viaCheckpoint.lng;
                                            via.address = viaCheckpoint.address;
                                            via.type = RouteCheckpoint.RouteCheckpointTypeVia;
                                            someBooking.RouteInfo.points_list.add(via);
                                        }

                                        // Bookings with no dropoff end their route at the last
                                        // waypoint, or at the pickup when there are no waypoints.
                                        if (!someBooking.hasNoDropoff()) {
                                            RouteCheckpoint dropoff = new RouteCheckpoint();
                                            dropoff.lat = someBooking.Booking.dropoff_lat;
                                            dropoff.lng = someBooking.Booking.dropoff_lng;
                                            dropoff.address = someBooking.Booking.dropoff_address;
                                            dropoff.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
                                            someBooking.RouteInfo.points_list.add(dropoff);
                                        }
                                    }

                                    BookingManager.getInstance().requestPriceForBookings(bookingObjects, new PriceCallback() {
                                        @Override
                                        public void onComplete(ArrayList<Booking_Obj> bookings, Double totalPrice, String priceErrorString) {
                                            if (priceErrorString.equals(SQError.NoErr)) {
                                                // Only the first repriced booking's method decides
                                                // the path. Cash pays at once, and other methods
                                                // first show the total for confirmation.
                                                if (!(bookings.get(0)).Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                                    String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " : " + Utilities.formatPrice(totalPrice);
                                                    GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalized(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalized(R.string.ok), LocalizationManager.getLocalizedStringCapitalized(R.string.cancel), new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            payWith(chosenMethod, bookingObjects, new ObjectCallback() {
                                                                @Override
                                                                public void onComplete(Object object, String errorString) {
                                                                    completionBlock.onComplete(object, errorString);
                                                                }
                                                            });
                                                        }
                                                    }, new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            // Declining the price dialog ends the flow with a
                                                            // cancellation message; payWith is not called.
                                                            completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request));
                                                        }
                                                    });
                                                } else {
                                                    payWith(chosenMethod, bookingObjects, new ObjectCallback() {
                                                        @Override
                                                        public void onComplete(Object object, String errorString) {
                                                            completionBlock.onComplete(object, errorString);
                                                        }
                                                    });
                                                }
                                            } else {
                                                completionBlock.onComplete(null, priceErrorString);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Covers both a cancelled picker and an out-of-range selection,
                                // which selectPaymentMethod reports as errors.
                                completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request));
                            }
                        }
                    });
                } else {
                    completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.couldnt_get_payment_details));
                }
            }
        });
    }

    /**
     * Shows the configured methods in a picker and returns the one chosen, by index. The
     * completion gets null and an error when no method is configured or the picker fails.
     */
    public static void selectPaymentMethod(final PaymentMethodCallback completionBlock) {
        String errorString = SQError.NoErr;
        final ArrayList<String> paymentTitles = new ArrayList<>();
        // One title is added per method, so titles stay parallel to paymentMethods. Cash always
        // shows its own name, and other methods show theirs only when CSDefaultCreditPaymentMethod
        // is "showAll".
        for (final PaymentMethod someMethod : paymentMethods) {
            if (someMethod.name.toLowerCase().equals(CSPaymentMethod.Cash)) {
                paymentTitles.add(someMethod.friendlyName);
            } else if (!AppSettings.getInstance().CSDefaultCreditPaymentMethod.equals("showAll")) {
                paymentTitles.add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit));
            } else {
                paymentTitles.add(someMethod.friendlyName);
            }
        }

        if (paymentTitles.size() == 0) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_continue_booking_payment_disabled);
        }

        if (errorString.equals(SQError.NoErr)) {
            GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.payment_methods), paymentTitles, new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    PaymentMethod chosenMethod = null;
                    if (errorString.equals(SQError.NoErr)) {
                        Integer index = (Integer) resultMap.get("MapKeyIndex");
                        // The picked index points into paymentMethods directly, because the titles
                        // were built in the same order.
                        if (index < paymentMethods.size()) {
                            chosenMethod = paymentMethods.get(index);
                        } else {
                            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_must_select_payment_method);
                        }
                    }

                    completionBlock.onComplete(chosenMethod, errorString);
                }
            });
        } else {
            completionBlock.onComplete(null, errorString);
        }
    }

    // ============================================================================================
    // #endregion
    // #region on payment failed
    // ============================================================================================

    public void paymentFailedForBookings(final PaymentMethod paymentMethod, final ArrayList<Booking_Obj> bookingObjects, String message) {
        // Shows why the payment failed and offers retry, change method, or cancel. Every outcome
        // ends in payWith or a cancellation reported through the stored completion block.
        final String retryTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.retry);
        final String changeTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.change_payment_method);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel);

        final ArrayList<String> options = new ArrayList<>();
        options.add(retryTitle);
        options.add(changeTitle);
        options.add(cancelTitle);

        GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalized(R.string.payment_failed), message, options, null, true, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                String selectedTitle = cancelTitle;
                // The picked index is turned back into a title. An index past the three options is
                // treated as cancel.
                Integer selectedIndex = (Integer) resultMap.get("MapKeyIndex");
                if (selectedIndex < options.size()) {
                    selectedTitle = options.get(selectedIndex);
                }
                // A picker error and the cancel choice both finish the payment as cancelled.
                if (errorString.equals(SQError.NoErr) && !selectedTitle.equals(cancelTitle)) {
                    if (selectedTitle.equals(changeTitle)) {
                        PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                            @Override
                            public void onComplete(final PaymentMethod chosenMethod, String errorString) {
                                if (errorString.equals(SQError.NoErr)) {
                                    // Only the method is changed before repricing. The route
                                    // points built earlier are kept.
                                    for (Booking_Obj someBooking : bookingObjects) {
                                        someBooking.Booking.payment_method = chosenMethod.name;
                                    }

                                    BookingManager.getInstance().requestPriceForBookings(bookingObjects, new PriceCallback() {
                                        @Override
                                        public void onComplete(ArrayList<Booking_Obj> bookings, Double totalPrice, String errorString) {
                                            if (errorString.equals(SQError.NoErr)) {
                                                if (!(bookings.get(0)).Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                                    String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " : " + Utilities.formatPrice(totalPrice);
                                                    GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalized(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalized(R.string.ok), LocalizationManager.getLocalizedStringCapitalized(R.string.cancel), new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            // The stored completion block is passed on, so the
                                                            // original caller of payWith gets the outcome of the
                                                            // new attempt.
                                                            payWith(chosenMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                                                        }
                                                    }, new SQResult() {
                                                        @Override
                                                        public void onComplete() {
                                                            PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request));
                                                        }
                                                    });
                                                } else {
                                                    payWith(chosenMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                                                }
                                            } else {
                                                PaymentManagerFinishedPaymentBlock.onComplete(null, errorString);
                                            }
                                        }
                                    });
                                } else {
                                    PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request));
                                }
                            }
                        });
                    } else {
                        // Retry reuses the stored currentPaymentMethod. The callers in this class
                        // pass that same value as paymentMethod.
                        payWith(currentPaymentMethod, bookingObjects, PaymentManagerFinishedPaymentBlock);
                    }
                } else {
                    PaymentManagerFinishedPaymentBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_payment_request));
                }
            }
        });
    }

    // ============================================================================================
    // #endregion
    // ============================================================================================
}
