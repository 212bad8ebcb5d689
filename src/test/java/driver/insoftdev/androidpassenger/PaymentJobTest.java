/*
 * Drives a booking through each card payment method from end to end. bookWith logs in and books,
 * then useCard or playPayPal answers the activity the app starts for a result. failedThenRetryPaid
 * checks the payment-failed dialog, switches the server to paid and picks Retry. Because the
 * server starts unpaid, every test sees one failure before it succeeds. paymentUpdate reads the
 * requests the server received to show that no booking PUT went out before that point.
 * assertPaidAndShown then checks the order id prefix in that PUT and that the short details show
 * the booking id.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static driver.insoftdev.androidpassenger.BookingJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying for a booking with each card method. The stand-in declines until the test sets it to paid: the decline
 * ends in the app's payment-failed choices, where the passenger retries once it is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {

    @Test
    public void payByCardThroughBraintree() throws Exception {
        MenuActivity menu = bookWith("Card");
        useCard(menu);
        // This first attempt runs while the server is unpaid, so the decline reason must appear.
        // The retry asks for the card again, which is why useCard runs a second time and now finds
        // the stored card.
        failedThenRetryPaid("The card was declined");
        useCard(menu);
        assertPaidAndShown(menu, "bt-");
        // The braintree request body must end with the full amount including its fractional part,
        // 8.38.
        assertTrue("the pence are charged too", lastRequest("POST v1/client/payment/braintree_transaction ").endsWith("\"amount\":8.38}"));
    }

    @Test
    public void payWithInstapagoAndItsReceipt() throws Exception {
        MenuActivity menu = bookWith("Instapago");
        useCard(menu);
        // This method asks for the holder's ID after every card choice, so holderId follows
        // useCard on both attempts.
        holderId();
        failedThenRetryPaid("The payment was declined");
        useCard(menu);
        holderId();
        // After the paid retry a receipt dialog opens. Its WebView is filled through
        // loadDataWithBaseURL, so the HTML is read back from the shadow and must show the card
        // masked to its last four digits.
        SimpleWebViewDialogFragment receipt = (SimpleWebViewDialogFragment) waitForFragment(menu, "simpleWebViewDialog");
        String html = shadowOf(find(receipt.getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("**** 1111"));
        assertEquals("the booking is updated once the receipt is closed", "", paymentUpdate());
        // Closing the receipt with back and then idling is what lets the booking PUT go out before
        // it is checked.
        receipt.getDialog().onBackPressed();
        idle(100);
        assertPaidAndShown(menu, "ip-");
    }

    @Test
    public void payWithPayPal() throws Exception {
        MenuActivity menu = bookWith("PayPal");
        // Cancelling the PayPal activity with no data counts as a failed payment, which is
        // recognised by its reason text.
        playPayPal(menu, Activity.RESULT_CANCELED, null);
        failedThenRetryPaid("You canceled the payment process");
        // The second run returns RESULT_OK with a PaymentConfirmation under the SDK's extra key.
        // The order id must then start with SALE-STANDIN-.
        playPayPal(menu, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", new PaymentConfirmation("PAY-1")));
        assertPaidAndShown(menu, "SALE-STANDIN-");
    }

    @After
    public void logOut() throws Exception {
        // Delegates to BookingJobTest's logOut after every test.
        new BookingJobTest().logOut();
    }

    /** Books King's Cross to Victoria, picks the method and confirms the price. */
    static MenuActivity bookWith(String method) throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        book(menu);
        pickFromList(method);
        press("Ok");
        return menu;
    }

    /** The app asks for the card: scan one with card.io the first time, then use the stored one. */
    static void useCard(MenuActivity menu) {
        ShadowActivity shadow = shadowOf(menu);
        // A one-element array lets the lambda below hand back the matching start, because a lambda
        // may only capture effectively final locals.
        ShadowActivity.IntentForResult[] scan = {null};
        // Whichever happens first ends the wait. A dialog offering Use means a card is already
        // stored, while a started CardIOActivity means one must be scanned first.
        AppHost.waitFor(() -> dialogText().contains("Use") || started(shadow, CardIOActivity.class, scan), 10000);
        if (scan[0] != null) {
            // The scan result carries a test card number with expiry 12/2030 and CVV 123. After
            // idling, the app offers that card through a Use choice.
            shadow.receiveResult(scan[0].intent, Activity.RESULT_OK,
                    new Intent().putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 12, 2030, "123", "Ann Tester")));
            idle(100);
        }
        pickFromList("Use");
    }

    /** Instapago asks for the card holder's ID number. */
    static void holderId() {
        // The ID field is found by waiting for an EditText anywhere in the latest dialog's view
        // tree. It is then filled and submitted with Done.
        assertTrue(AppHost.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class) != null, 10000));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class).setText("V-12345678");
        press("Done");
    }

    /** The payment-failed choices show the reason; the stand-in is set to paid and the passenger retries. */
    static void failedThenRetryPaid(String reason) throws Exception {
        assertTrue(AppHost.waitFor(() -> dialogText().contains(reason), 10000));
        assertTrue(dialogText(), dialogText().toLowerCase().contains("payment failed"));
        // No booking PUT may exist before the retry, which shows that a decline never marks the
        // booking paid.
        assertEquals("nothing is paid yet", "", paymentUpdate());
        // Setting the server to paid before picking Retry is what makes the next attempt succeed.
        AppHost.server().setPaid(true);
        pickFromList("Retry");
    }

    static void playPayPal(MenuActivity menu, int result, Intent data) {
        ShadowActivity shadow = shadowOf(menu);
        ShadowActivity.IntentForResult[] started = {null};
        assertTrue(AppHost.waitFor(() -> started(shadow, PaymentActivity.class, started), 10000));
        // The start must carry PaymentManager's PayPal request code, since Android routes the
        // result back to the activity by that code.
        assertEquals(PaymentManager.ACTIVITY_REQUEST_PAYPAL, started[0].requestCode);
        shadow.receiveResult(started[0].intent, result, data);
        idle(100);
    }

    /** Whether the app started that activity for a result (its other starts are passed over). */
    static boolean started(ShadowActivity shadow, Class<?> type, ShadowActivity.IntentForResult[] found) {
        // Drains the shadow's queue of started-for-result intents until one matches. Starts that
        // don't match are consumed on the way, so a later call will not see them.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            // Intents with no explicit component are skipped before the class names are compared.
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
                return true;
            }
        }
        return false;
    }

    /** The payment update the app sent for the booking, or "". */
    static String paymentUpdate() throws Exception {
        // Uses the first current booking id, so a booking must already exist; with none, get(0)
        // throws.
        String id = BookingManager.getInstance().currentBookingIDs.get(0);
        for (String request : AppHost.server().received()) {
            // The prefix includes the trailing space after the id, so a longer id that starts with
            // this one cannot match. The first matching request is returned.
            if (request.startsWith("PUT v1/client/booking/" + id + " ")) return request;
        }
        return "";
    }

    static void assertPaidAndShown(MenuActivity menu, String orderPrefix) throws Exception {
        String id = BookingManager.getInstance().currentBookingIDs.get(0);
        waitForFragment(menu, "bookingShortDetails");
        String update = paymentUpdate();
        // Both payment fields must appear next to each other and in this order in the PUT body,
        // with the order id starting with the given prefix.
        assertTrue(update, update.contains("\"payment_status\":\"Paid\",\"order_id\":\"" + orderPrefix));
        // The visible texts are joined with | so the id can be searched for across every view of
        // the short details fragment.
        assertTrue(String.join("|", AppHost.visibleTexts(waitForFragment(menu, "bookingShortDetails").getView())).contains(id));
    }
}
