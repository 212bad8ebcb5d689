/*
 * Covers the booking history as the passenger uses it. Bookings are created on the server by
 * direct authorised HTTP calls and moved to a status; then the app logs in, opens My bookings from
 * the menu popup, switches tabs and acts on rows through their popup menus. Results are checked on
 * the server's records, its sent messages and the toasts shown. The static helpers are
 * package-private for the other test classes, and logOut resets dialogs, the paid flag and the
 * login so tests leak no state through the shared server and singletons.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import driver.insoftdev.androidpassenger.fragments.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.fragments.JobDialogFragment;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @After
    public void logOut() throws Exception {
        // Dismissing every shown dialog keeps one from this test from being taken as the latest by
        // the next.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        AppHost.server().setPaid(false);
        if (AccountManager.getInstance().isLogged()) AccountManager.getInstance().logoutClient();
        // Runs queued main-thread work, so the logout completes before the next test.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void historyListsTheBookingsOfEachTabNewestFirstPageByPageWithDetails() throws Exception {
        String pending = book("Unallocated", null);
        List<String> allocated = new ArrayList<>();
        // Each new id goes to the front, so the list ends newest first to match the history order:
        // i = 0..3 gives [b3, b2, b1, b0]. Even i books Allocated and odd i books DOW, all with
        // driver 11, and all four are expected in the first tab.
        for (int i = 0; i < 4; i++) allocated.add(0, book(i % 2 == 0 ? "Allocated" : "DOW", "11"));
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();

        ListView list = openHistory(menu);
        // Only the first three are compared before scrolling; the fourth is expected to arrive
        // after the list is scrolled to its last row.
        assertEquals(allocated.subList(0, 3), ids(list).subList(0, 3));
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the next page at the end of the list", () -> ids(list).size() > 3 && ids(list).get(3).equals(allocated.get(3)));
        // The list's footer is expected to go once the last page has loaded.
        waitUntil("the end of the list", () -> list.getFooterViewsCount() == 0);

        // radioButton2 is the pending tab, where the unallocated booking shows and the allocated
        // ones do not.
        tab(menu, R.id.radioButton2);
        waitUntil("the pending tab", () -> ids(list).size() > 0 && ids(list).get(0).equals(pending));
        assertFalse(ids(list).contains(allocated.get(0)));

        tapRow(menu, list, pending, str(R.string.booking_details));
        JobDialogFragment details = (JobDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("jobDialog");
        assertEquals(pending, details.attachedJob.Booking.id_booking);
        assertTrue(AppHost.visibleTexts(details.getView()).contains("King's Cross Station"));
    }

    @Test
    public void cancelAPendingBookingFromHistory() throws Exception {
        String id = book("Unallocated", null);
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        tab(menu, R.id.radioButton2);
        waitUntil("the pending booking", () -> ids(list).contains(id));

        tapRow(menu, list, id, str(R.string.cancel_booking));
        // The cancellation is confirmed three ways: a toast, the status on the server's record,
        // and an email message sent by the server.
        waitUntil("booking canceled", () -> toasted(str(R.string.booking_canceled)));
        assertTrue(get("booking/complex", id).contains("\"status\":\"Cancelled\""));
        waitUntil("the cancellation email", () -> sent("email job_cancelled"));
        waitUntil("the list reloads without it", () -> !ids(list).contains(id));
    }

    @Test
    public void readyForPickupTellsTheDriver() throws Exception {
        String id = book("Allocated", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        waitUntil("the allocated booking", () -> ids(list).contains(id));

        tapRow(menu, list, id, str(R.string.ready_for_pickup));
        waitUntil("the driver is told", () -> sent("ready for pickup: booking " + id));
        // The history dialog carries the tag "dialog", so a null here means it has closed after
        // the action.
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void payLaterWithPayPalMarksTheBookingPaid() throws Exception {
        String id = book("Allocated", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        waitUntil("the allocated booking", () -> ids(list).contains(id));

        tapRow(menu, list, id, str(R.string.pay));
        choose("PayPal");
        answer(str(R.string.total_price_is), DialogInterface.BUTTON_POSITIVE);
        Intent paypal = started(menu, PaymentActivity.class);
        // The server is set to report payments as made before the app receives the PayPal result.
        AppHost.server().setPaid(true);
        shadowOf(menu).receiveResult(paypal, Activity.RESULT_OK,
                new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", new PaymentConfirmation("PAY-" + id)));
        waitUntil("payment complete", () -> toasted(str(R.string.payment_complete)));
        String booking = get("booking/complex", id);
        // The record must carry the Paid status with a payment id and an order id in the server's
        // SALE-STANDIN- form.
        assertTrue(booking, booking.contains("\"payment_status\":\"Paid\",\"id_payment\":\"") && booking.contains("\"order_id\":\"SALE-STANDIN-"));
    }

    @Test
    public void rateADoneJourneyFromHistory() throws Exception {
        String id = book("Done", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        // radioButton3 is the tab that lists done bookings.
        tab(menu, R.id.radioButton3);
        waitUntil("the done booking", () -> ids(list).contains(id));

        tapRow(menu, list, id, str(R.string.rate_journey));
        rate(4, 3, "Smooth ride");
        waitUntil("rating saved", () -> toasted(str(R.string.rating_saved)));
        String ratings = get("driver_rating", null);
        // Star ratings come back doubled on the server: 4 and 3 stars are stored as 8.0 and 6.0.
        assertTrue(ratings, ratings.contains("\"id_booking\":\"" + id + "\",\"driver_rating\":\"8.0\",\"service_rating\":\"6.0\",\"feed_back\":\"Smooth ride\""));
    }

    // ---- helpers (package-private: the other test classes of these jobs use them) ----

    static String str(int id) {
        return LocalizationManager.getLocalizedStringCapitalizedSentence(id);
    }

    static void waitUntil(String what, Callable<Boolean> condition) {
        // Every wait gets 15 seconds and fails with the description when the condition does not
        // come true in time.
        assertTrue(what, AppHost.waitFor(condition, 15000));
    }

    /** Opens the main menu with its button and picks the entry. */
    static void menu(MenuActivity menu, int title) {
        // The first menu button opens the popup, and the entry is matched by its capitalized
        // localized title.
        menu.menuButtons.get(0).performClick();
        pick(menu, LocalizationManager.getLocalizedStringCapitalized(title));
    }

    static ListView openHistory(MenuActivity menu) throws Exception {
        menu(menu, R.string.my_bookings);
        // The history dialog is found by the tag "dialog". Its private requestInProgres flag, read
        // by reflection, tells when the first page has loaded.
        HistoryDialogFragment history = (HistoryDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
        waitUntil("the first page", () -> !(Boolean) field(history, "requestInProgres"));
        return (ListView) history.getView().findViewById(R.id.listViewBookings);
    }

    /** Switches the history to a tab once its list has loaded, as a user would. */
    static void tab(MenuActivity menu, int button) throws Exception {
        HistoryDialogFragment history = (HistoryDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
        waitUntil("the list loaded", () -> !(Boolean) field(history, "requestInProgres"));
        ((RadioButton) history.getView().findViewById(button)).performClick();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The booking ids of the history list, top to bottom. */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items that are not Booking_Obj are skipped, so the list holds booking ids only.
            if (item instanceof Booking_Obj) ids.add(((Booking_Obj) item).Booking.id_booking);
        }
        return ids;
    }

    /** Taps the booking's row and picks the action from its menu. */
    static void tapRow(Activity activity, ListView list, String id, String action) {
        // Scrolls the row into view and idles the looper so its child view exists. The child index
        // is the row minus the first visible position: row 5 with position 3 first gives child 2.
        int row = ids(list).indexOf(id);
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        pick(activity, action);
    }

    /** The titles of the popup menu the app shows last. */
    static List<String> popupTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = popupList(activity);
        // A null list, meaning no popup menu was found, gives an empty list.
        for (int p = 0; list != null && p < list.getAdapter().getCount(); p++) {
            titles.add(((MenuItem) list.getAdapter().getItem(p)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the item with this title from the popup menu the app has just shown. */
    static void pick(Activity activity, String title) {
        // Idles first so a popup opened by the preceding click is attached before the search.
        ShadowLooper.idleMainLooper();
        ListView list = popupList(activity);
        int p = popupTitles(activity).indexOf(title);
        assertTrue("no menu item " + title + " in " + popupTitles(activity), p >= 0);
        // A null view is enough here; only the position selects the item.
        list.performItemClick(null, p, p);
        ShadowLooper.idleMainLooper();
    }

    private static ListView popupList(Activity activity) {
        // Searches the activity's attached windows from the last one added. It takes the first
        // ListView whose first item is a MenuItem, which marks a popup menu rather than another
        // list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = find(windows.get(w), ListView.class);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof MenuItem) return list;
        }
        return null;
    }

    /** Picks a row of the list picker dialog the app shows, by its text. */
    static void choose(String text) {
        waitUntil("a list picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.genericListView) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.genericListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Unlike CardJobTest's pickFromList, this waits for the picker and matches the text
            // exactly, case included.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    /** Waits for the app's alert dialog with this text and presses its button. */
    static void answer(String text, int button) {
        // The text is searched for among every visible text of the dialog's window, so a part of a
        // longer message also matches.
        waitUntil("a dialog with " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the rating dialog the app shows and submits it. */
    static void rate(float driver, float service, String comment) {
        waitUntil("the rating dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.driverReviewRatingBar) != null);
        // The dialog is recognised by its driver rating bar, and its positive button submits the
        // rating.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.driverReviewRatingBar)).setRating(driver);
        ((RatingBar) dialog.findViewById(R.id.overallExperienceRatingBar)).setRating(service);
        ((EditText) dialog.findViewById(R.id.clientReviewEditText)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the app to start the activity for a result; returns its intent. */
    static Intent started(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        waitUntil("the app starts " + type.getSimpleName(), () -> {
            // Each poll takes the next queued start for result and drops starts for other
            // activities, so an earlier unrelated start does not block the match.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) found[0] = next.intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether a toast with this text (the app's toast view: title, message) has been shown. */
    static boolean toasted(String text) {
        // Custom toast views are searched first, then the check falls back to Robolectric's
        // plain-text toast lookup.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (toast.getView() != null && AppHost.visibleTexts(toast.getView()).toString().contains(text)) return true;
        }
        return ShadowToast.showedToast(text);
    }

    static boolean sent(String start) throws Exception {
        // Matches by prefix: "email job_cancelled" matches any sent message that begins with it.
        for (String message : AppHost.server().sentMessages()) if (message.startsWith(start)) return true;
        return false;
    }


    /**
     * Posts a booking of the local-testing account (King's Cross to Victoria, cash) to the stand-in server, as the
     * booking form does, then moves it to the status as dispatch would; returns its id.
     */
    static String book(String status, String idDriverToCar) throws Exception {
        // The payment status defaults to Pending.
        return book(status, idDriverToCar, "Pending");
    }

    static String book(String status, String idDriverToCar, String paymentStatus) throws Exception {
        String reply = call("POST", "booking", "{\"BookingList\":[{\"Booking\":{\"pickup_address\":\"King's Cross Station\","
                + "\"pickup_lat\":\"51.5308\",\"pickup_lng\":\"-0.1238\",\"dropoff_address\":\"Victoria Station\",\"dropoff_lat\":\"51.4952\","
                + "\"dropoff_lng\":\"-0.1441\",\"pickup_time\":\"2030-01-01 10:00:00\",\"id_car_type\":\"1\",\"payment_method\":\"cash\","
                + "\"source\":\"android-passenger\",\"passenger_name\":\"Test Passenger\",\"passenger_email\":\"tester@mail.example\"},\"BookingCharge\":{\"total_journey\":\"12.50\"},\"Payment\":{\"payment_status\":\"" + paymentStatus + "\"}}]}");
        // (?s) lets .* cross line breaks. Because the leading .* is greedy, the last id_booking in
        // the reply is taken, and if nothing matches, the whole reply is returned unchanged.
        String id = reply.replaceAll("(?s).*\"id_booking\":\"(\\d+)\".*", "$1");
        // A new booking is left as posted for Unallocated; any other status is set directly on the
        // server together with the driver link.
        if (!status.equals("Unallocated")) AppHost.server().setBookingStatus(id, status, idDriverToCar);
        return id;
    }

    /** The stand-in server's records, filtered to one booking when id is given, as the app reads them. */
    static String get(String path, String idBooking) throws Exception {
        // The filter is a JSON array of key/value/op conditions, URL-encoded into q; with a null
        // id no query is added.
        String q = idBooking == null ? "" : "?q=" + URLEncoder.encode("[{\"key\":\"Booking.id_booking\",\"value\":[\"" + idBooking + "\"],\"op\":\"=\"}]", "UTF-8");
        return call("GET", path + q, null);
    }

    static String call(String method, String path, String body) throws Exception {
        // Defaults to the password of the account the app logs in with.
        return call(method, path, body, "testpassword");
    }

    /** A request of the local-testing account to the stand-in server's API, as another device of the passenger's would send it. */
    static String call(String method, String path, String body, String password) throws Exception {
        // Paths are relative to v1/client/ under the server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "v1/client/" + path).openConnection();
        c.setRequestMethod(method);
        // The Basic credential joins the account's login, the password and Config.CSHCompanyID,
        // separated by "@|@", then Base64-encodes it as UTF-8.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                ("tester@mail.example:" + password + "@|@" + Config.CSHCompanyID).getBytes(StandardCharsets.UTF_8)));
        // A body is written only when one is given, and setDoOutput must come before the output
        // stream is opened.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes next() return the whole response body; an error status makes
        // getInputStream throw instead.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
