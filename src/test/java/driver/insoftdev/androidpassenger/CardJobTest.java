/*
 * Drives the app's payment-card flows under Robolectric as a user would: it logs in through
 * AppHost, opens the menu popup, answers card.io with a scripted result and works the dialogs,
 * then checks what the server received. The static helpers are shared with CardRulesTest, which
 * imports them. The server and the AccountManager singleton persist between tests, so tearDown
 * removes the client's card and logs out after each one. Each step waits through AppHost.waitFor,
 * whose boolean result tells whether the condition came true within the given milliseconds, so the
 * app's asynchronous server calls finish before the next user action.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.card.SQDeleteCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQGetCardDetails;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment card jobs as a user runs them: add from the menu, show / replace / delete, the card gate at login. */
@RunWith(RobolectricTestRunner.class)
public class CardJobTest {
    /**
     * The full card number. assertNeverSentInPlain searches the received requests for it, and the
     * picker is expected to show only its last four digits.
     */
    static final String NUMBER = "4111111111111111";

    @After
    public void tearDown() throws Exception {
        leaveNoCardAndLogOut();
    }

    /**
     * Turns off the login card requirement first. If a client is logged in, it then reads and
     * deletes the client's card up to three times, stopping as soon as a read returns no card.
     */
    static void leaveNoCardAndLogOut() throws Exception {
        // The tests share the stand-in server and the app's singletons.
        AppHost.server().setConfig("passengerApplication", "login_requires_credit_card", 0);
        // Both card calls need id_client, so with no client there is nothing to remove.
        if (AccountManager.getInstance().Client == null) return;
        for (int i = 0; i < 3; i++) {
            final SQGetCardDetails get = new SQGetCardDetails(app());
            // A one-element array lets the lambda set the flag, since captured locals must be
            // effectively final.
            final boolean[] done = {false};
            get.Start(AccountManager.getInstance().Client.id_client, () -> done[0] = true);
            AppHost.waitFor(() -> done[0], 10000);
            // The client has no card left, so the loop ends before another delete.
            if (get.card == null) break;
            final SQDeleteCardDetails delete = new SQDeleteCardDetails(app());
            // The flag must be reset before the delete; otherwise the wait would return at once on
            // the read's completion.
            done[0] = false;
            delete.Start(get.card.id_card, () -> done[0] = true);
            AppHost.waitFor(() -> done[0], 10000);
        }
        // logoutClient runs only when carTypes is set, but Client is cleared in every case, so the
        // next test starts logged out.
        if (AccountManager.getInstance().carTypes != null) AccountManager.getInstance().logoutClient();
        AccountManager.getInstance().Client = null;
    }

    @Test
    public void menuCardWithNoCardScansItAndSavesItEncrypted() throws Exception {
        Activity menu = AppHost.loginAsTester();
        pickMenuItem(menu, "Credit card");
        scan(menu, new CreditCard(NUMBER, 12, 2030, "123", null));
        fill("Ann Tester");  // card.io read no holder name: the app asks for it
        press("Done");

        // The picker shows the masked number (last four digits) and month/year once the save has
        // finished.
        assertTrue(AppHost.waitFor(() -> pickerMessage().contains("**** **** **** 1111 12/2030"), 10000));
        String saved = lastReceived("POST v1/client/card_details ");
        // The owner travels in the clear, but the card data appears only inside the details field.
        assertTrue(saved, saved.contains("\"card_owner\":\"Ann Tester\"") && saved.contains("\"details\":\""));
        assertNeverSentInPlain(NUMBER);
        // Closes the picker so no dialog is left showing.
        pickFromList("Ok");
    }

    @Test
    public void menuCardWithACardShowsItReplacesItAndDeletesIt() throws Exception {
        Activity menu = AppHost.loginAsTester();
        saveCard();
        // Clearing the cache makes the menu fetch the card from the server, instead of showing the
        // one saveCard left in memory.
        AccountManager.getInstance().CardDetails = null; // what is shown is read back from the server

        pickMenuItem(menu, "Credit card");
        assertTrue(AppHost.waitFor(() -> pickerMessage().contains("**** **** **** 1111 12/2030"), 10000));
        // The id survives the replace: the update is posted to this id, and the later delete
        // targets the same id.
        String id = AccountManager.getInstance().CardDetails.id_card;
        pickFromList("Replace");
        scan(menu, new CreditCard("5500000000000004", 3, 2031, "456", "Ann Tester"));
        assertTrue(AppHost.waitFor(() -> pickerMessage().contains("**** **** **** 0004 3/2031"), 10000));
        // A replace is a POST to the card's own path, unlike the first save, which posts to the
        // bare card_details path.
        assertTrue(lastReceived("POST v1/client/card_details/" + id + " ").contains("\"details\":\""));
        assertNeverSentInPlain("5500000000000004");
        final CardDetails[] back = {null};
        // Reading the card back through the app decrypts it, which shows every field of the
        // replacement survived the round trip.
        AccountManager.getInstance().getCreditCard((object, errorString) -> back[0] = (CardDetails) object);
        assertTrue(AppHost.waitFor(() -> back[0] != null, 10000));
        // Month 3 comes back as "3", unpadded, just as the scanned card gave it.
        assertEquals("5500000000000004 3 2031 456", back[0].card_number + " " + back[0].expiry_month + " " + back[0].expiry_year + " " + back[0].cvc);

        pickFromList("Delete");
        assertTrue(AppHost.waitFor(() -> AccountManager.getInstance().CardDetails == null, 10000));
        // lastReceived returns the newest DELETE, so this checks both the path and that no other
        // DELETE followed.
        assertEquals("DELETE v1/client/card_details/" + id + " ", lastReceived("DELETE "));
    }

    @Test
    public void loginThatRequiresACardScansOneFirst() throws Exception {
        AppHost.server().setConfig("passengerApplication", "login_requires_credit_card", 1);
        // The login screen is taken as the next activity that LoadingActivity starts.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Activity login = AppHost.nextActivity(15000);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.waitFor(() -> dialogText(android.R.id.message).startsWith("Set up card details to complete registration"), 10000));
        press("Setup");
        // The holder name is supplied this time, so no name prompt follows the scan.
        scan(login, new CreditCard(NUMBER, 12, 2030, "123", "Ann Tester"));

        Activity menu = AppHost.nextActivity(20000);
        assertEquals(MenuActivity.class, menu.getClass());
        assertTrue(lastReceived("POST v1/client/card_details ").contains("\"details\":\""));
        assertNeverSentInPlain(NUMBER);
    }

    // ---- playing the user ----------------------------------------------------------------------------------

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the main menu with its button (the first on the left) and picks the item with this title. */
    static void pickMenuItem(Activity menu, String title) {
        ((MenuActivity) menu).menuButtons.get(0).performClick();
        // The popup appears asynchronously; once it does, the latest popup window is taken as the
        // menu.
        AppHost.waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null, 5000);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared case-insensitively with each adapter item's string form.
            if (title.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                // performItemClick needs a row view, so one is built from the adapter rather than
                // taken from the laid-out list.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Plays card.io: the app started it for result (request 14) and gets this card back. */
    static void scan(Activity activity, CreditCard card) {
        ShadowActivity shadow = shadowOf(activity);
        // Polls the activity's starts for result until one targets CardIOActivity; starts for
        // other activities popped along the way are dropped.
        ShadowActivity.IntentForResult[] next = {null};
        // the list also holds the app's plain starts of its own screens
        AppHost.waitFor(() -> (next[0] = shadow.getNextStartedActivityForResult()) != null
                && next[0].intent.getComponent().getClassName().equals(CardIOActivity.class.getName()), 10000);
        ShadowActivity.IntentForResult started = next[0];
        // The same start also sits in the application's started-activity queue. Draining that
        // queue up to the card.io entry leaves only later starts for the waits that look for
        // screens.
        Intent seen; // and not as the next screen to follow
        do seen = shadowOf(app()).getNextStartedActivity();
        while (seen != null && !seen.getComponent().getClassName().equals(CardIOActivity.class.getName()));
        assertEquals(CardIOActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result is delivered with this start's request code, which must be
        // PaymentManager.ACTIVITY_REQUEST_CARD_IO.
        assertEquals(PaymentManager.ACTIVITY_REQUEST_CARD_IO, started.requestCode);
        // The extra key is the one card.io puts its scan result under, so the app reads this card
        // as if it had been scanned.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("io.card.payment.scanResult", card));
        // The condition never holds, so waitFor simply lets 100 ms of app work run before
        // returning.
        AppHost.waitFor(() -> false, 100);
    }

    /** The message of the card list picker now shown, or "". */
    static String pickerMessage() {
        return dialogText(R.id.messageTextView);
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing or it lacks the view. Callers can then poll with
        // contains or startsWith without null checks.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    static void pickFromList(String title) {
        // Unlike pickMenuItem, this does not wait: the latest dialog must already show the generic
        // list.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.genericListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Gives the app 100 ms to handle the choice before the caller goes on.
                AppHost.waitFor(() -> false, 100);
                return;
            }
        }
        throw new AssertionError("no choice " + title);
    }

    /** Types into the first field of the dialog now shown. */
    static void fill(String text) {
        // The name prompt opens only after the scan result is handled, hence the wait for a
        // showing dialog with a field.
        AppHost.waitFor(() -> field() != null, 10000);
        field().setText(text);
    }

    static EditText field() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first EditText under the dialog's decor view, or null when no dialog is
        // showing.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /** Presses the button with this title on the dialog now shown. */
    static void press(String title) {
        // Looks only at the positive and negative buttons of the latest showing AlertDialog. A
        // button matches when it is visible and its title matches case-insensitively; if both
        // match, the negative one wins because it is checked last.
        Button[] button = {null};
        assertTrue(title, AppHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && title.equalsIgnoreCase(b.getText().toString())) button[0] = b;
            }
            return button[0] != null;
        }, 10000));
        button[0].performClick();
        AppHost.waitFor(() -> false, 100);
    }


    /** Saves a card for the logged-in client through the app's own call. */
    static CardDetails saveCard() {
        // Uses the same number and 12/2030 as the scan tests, so the picker later shows 1111
        // 12/2030.
        CardDetails card = new CardDetails();
        card.card_number = NUMBER;
        card.expiry_month = "12";
        card.expiry_year = "2030";
        card.cvc = "123";
        card.card_owner = "Ann Tester";
        final String[] error = {null};
        // The error string doubles as the completion signal: the code waits for it to be non-null,
        // then requires SQError.NoErr.
        AccountManager.getInstance().saveCreditCard(card, (object, errorString) -> error[0] = errorString);
        assertTrue(AppHost.waitFor(() -> error[0] != null, 10000));
        assertEquals(SQError.NoErr, error[0]);
        return card;
    }

    /** The last request received that starts with the prefix ("METHOD path "), or "". */
    static String lastReceived(String prefix) throws Exception {
        // Scans from the newest request backward, so a repeated request yields its latest
        // instance. The trailing space in a prefix separates paths: "POST v1/client/card_details "
        // matches a first save but not "POST v1/client/card_details/7 ...".
        List<String> received = AppHost.server().received();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(prefix)) return received.get(i);
        }
        return "";
    }

    static void assertNeverSentInPlain(String number) throws Exception {
        for (String request : AppHost.server().received()) {
            // Fails on the first received request whose recorded text contains the number
            // anywhere.
            assertFalse(request, request.contains(number));
        }
    }
}
