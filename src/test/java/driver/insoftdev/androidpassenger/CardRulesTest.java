/*
 * Checks the rules the card flows rest on. EncryptionManager's encrypt/decrypt round trip is tied
 * to the client id, and AccountManager.deleteCreditCard refuses, asks or deletes depending on
 * AppSettings flags and on running bookings. The test reuses CardJobTest's helpers and its
 * cleanup, which removes the client's card and logs out.
 */
package driver.insoftdev.androidpassenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.EncryptionManager;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdateBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import static driver.insoftdev.androidpassenger.CardJobTest.NUMBER;
import static driver.insoftdev.androidpassenger.CardJobTest.app;
import static driver.insoftdev.androidpassenger.CardJobTest.lastReceived;
import static driver.insoftdev.androidpassenger.CardJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the card jobs rest on: the card opens again only for its client, and when a card may be deleted. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    @After
    public void tearDown() throws Exception {
        CardJobTest.leaveNoCardAndLogOut();
    }

    @Test
    public void encryptedCardOpensAgainOnlyForItsClient() {
        CardDetails card = new CardDetails();
        card.id_card = "7";
        card.id_client = "1";
        card.card_owner = "Ann Tester";
        card.card_number = NUMBER;
        card.expiry_month = "12";
        card.expiry_year = "2030";
        card.cvc = "123";
        card.cardHolderID = "V-123";

        SCCardDetails sent = EncryptionManager.encryptCard(card);
        // Neither the number nor the cvc appears in the encrypted details.
        assertFalse(sent.details.contains(NUMBER) || sent.details.contains("123"));
        CardDetails back = EncryptionManager.decryptCard(sent);
        assertEquals("7 1 Ann Tester " + NUMBER + " 12 2030 123 V-123", back.id_card + " " + back.id_client + " "
                + back.card_owner + " " + back.card_number + " " + back.expiry_month + " " + back.expiry_year + " " + back.cvc + " " + back.cardHolderID);

        // Only the client id changes and the details are untouched, yet decryption still fails.
        sent.id_client = "2";
        assertNull("another client's card", EncryptionManager.decryptCard(sent));
        // The client id is restored, so the next null comes from the altered details alone.
        sent.id_client = "1";
        // Overwrites the last eight characters so the details no longer open.
        sent.details = sent.details.substring(0, sent.details.length() - 8) + "AAAAAAA=";
        assertNull("damaged details", EncryptionManager.decryptCard(sent));
    }

    @Test
    public void deletionIsRefusedWhenOffOrWhileABookingRunsAndAsksFirstWhenLoginNeedsACard() throws Exception {
        AppHost.loginAsTester();
        AccountManager account = AccountManager.getInstance();
        String id = CardJobTest.saveCard().id_card;
        AppSettings settings = AppSettings.getInstance();

        settings.CSCreditCardDeletionEnabled = false;
        // With deletion off, the refusal comes straight back and no dialog is shown.
        assertEquals("Sorry, You Cannot Delete This Card", delete(id));
        settings.CSCreditCardDeletionEnabled = true;

        // Stays true for the rest of the test, so every later deletion asks for confirmation
        // first.
        settings.CSLoginRequiresCreditCard = true;
        String[] result = {null};
        account.deleteCreditCard(id, error -> result[0] = error);
        press("Cancel");
        assertEquals("You Canceled", result[0]);

        // The open, unallocated booking makes the next deletion refused before any DELETE reaches
        // the server.
        String booking = postBooking();
        result[0] = null;
        account.deleteCreditCard(id, error -> result[0] = error);
        press("Delete");
        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        assertEquals("Sorry, you cannot delete this card\nTry again after your bookings are completed", result[0]);
        // Empty means no DELETE is found among the received requests.
        assertEquals("", lastReceived("DELETE "));
        assertNotNull(account.Client);

        SQUpdateBookingStatus cancel = new SQUpdateBookingStatus(app());
        boolean[] cancelled = {false};
        // Cancelling the booking removes the obstacle for the deletions that follow.
        cancel.Start(booking, "Cancelled", () -> cancelled[0] = true);
        AppHost.waitFor(() -> cancelled[0], 10000);
        result[0] = null;
        // Id "0" matches no card: the deletion fails, yet the cached card and the login both stay.
        account.deleteCreditCard("0", error -> result[0] = error);
        press("Delete");
        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        assertNotNull("a refused deletion keeps the card and the login", account.CardDetails);
        assertNotNull(account.Client);
        result[0] = null;
        // Only this deletion reaches the server. It clears the cached card and, because login
        // requires a card, logs the client out.
        account.deleteCreditCard(id, error -> result[0] = error);
        press("Delete");
        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        assertEquals("DELETE v1/client/card_details/" + id + " ", lastReceived("DELETE "));
        assertNull(account.CardDetails);
        assertNull("a login that needs a card ends with it", account.Client);
    }

    /** Runs the app's deletion with no dialog expected; returns its result. */
    private static String delete(String id) {
        String[] result = {null};
        AccountManager.getInstance().deleteCreditCard(id, error -> result[0] = error);
        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        return result[0];
    }

    /** An unallocated booking for the logged-in client, posted as the app posts bookings. */
    private static String postBooking() throws Exception {
        ServerQuery post = new ServerQuery(app(), 1);
        post.SetPath("booking");
        // The body nests one Booking inside BookingList, using the id of the client's first car
        // type.
        post.SetPostParams(new JSONObject().put("BookingList", new org.json.JSONArray().put(new JSONObject().put("Booking",
                new JSONObject().put("pickup_lat", 51.5).put("pickup_lng", -0.12)
                        .put("id_car_type", AccountManager.getInstance().carTypes.get(0).id_type)))));
        boolean[] done = {false};
        post.SetResultCallback(() -> done[0] = true);
        post.Start();
        assertTrue(AppHost.waitFor(() -> done[0], 10000));
        // The booking id is read from the resource of the first record in the server's reply.
        return post.serverResponse.getJSONArray("records").getJSONObject(0).getJSONObject("resource").getString("id_booking");
    }
}
