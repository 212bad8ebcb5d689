package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import driver.insoftdev.androidpassenger.customViews.BookingEntry;
import driver.insoftdev.androidpassenger.fragments.AddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import standin.StandInServer;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking a ride as a user does it on the map screen: the form, the price, Book, and the "+ details" actions. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobTest {
    /**
     * Set by login and destroyed by logOut, then nulled. It is static because BookingRulesTest's
     * teardown calls logOut on a fresh instance, which still has to reach the screen.
     */
    static ActivityController<MenuActivity> screen;

    @Test
    public void bookRideWithCash() throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        pickCar(menu, "Estate");
        // The car type id is kept as a string in the booking object, so a string is compared.
        assertEquals("2", BookingManager.getInstance().bookingObj.Booking.id_car_type);
        // The price text is passed as the message, so a failure shows what was actually displayed.
        assertTrue(price(menu), price(menu).startsWith("£"));

        book(menu);
        pickFromList("Cash");
        DialogFragment details = waitForFragment(menu, "bookingShortDetails");
        // Joining every visible text lets one contains check cover the whole details dialog.
        String shown = String.join("|", AppHost.visibleTexts(details.getView()));
        String id = BookingManager.getInstance().currentBookingIDs.get(0);
        assertTrue(shown, shown.contains("Booking reference number: " + id));
        assertTrue(shown, shown.contains("King's Cross Station") && shown.contains("Victoria Station"));
        // The trailing space in the prefix keeps this from matching "POST v1/client/booking/<id>"
        // requests.
        String posted = lastRequest("POST v1/client/booking ");
        assertTrue(posted, posted.contains("\"id_car_type\":\"2\"") && posted.contains("\"payment_method\":\"cash\""));
        assertTrue(lastRequest("PUT v1/client/booking/" + id + " ").contains("\"payment_status\":\"Pending\""));
        assertTrue(String.join("|", AppHost.server().sentMessages()).contains("sms new_booking to +447700900001"));
    }

    @Test
    public void bookWithAutomaticDispatch() throws Exception {
        StandInServer server = AppHost.server();
        // Status 1 turns automatic dispatch on, which dispatched() depends on; logOut sets it back
        // to 0.
        server.setDispatcherStatus(1);
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        book(menu);
        pickFromList("Cash");
        String id = dispatched(menu);
        // The job ad names driver-to-car ids 11 and 12, and the booking is then allocated to 11.
        server.pushNotification("send_job_ad", "New job", "{\"Booking\":{\"id_booking\":\"" + id
                + "\",\"id_client\":\"1\"},\"DriverToCar\":[{\"id_driver_to_car\":\"11\"},{\"id_driver_to_car\":\"12\"}]}");
        server.setBookingStatus(id, "Allocated", "11");
        View confirmed = waitForFragment(menu, "bookingAdConfirmation").getView();
        ListView rows = find(confirmed, ListView.class);
        String shown = AppHost.visibleTexts(confirmed).toString();
        // Each row is built straight from the adapter, so its texts are added whether or not the
        // list laid it out.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown += AppHost.visibleTexts(rows.getAdapter().getView(i, null, rows));
        assertTrue(shown, shown.contains("John Smith") && shown.contains("LD17 ABC") && shown.contains(id));
        assertTrue(lastRequest("PUT v1/client/booking/" + id + " ").contains("\"payment_status\":\"Pending\""));
    }

    @Test
    public void driverAcceptsAfterAnotherBookingStartedTracking() throws Exception {
        StandInServer server = AppHost.server();
        server.setDispatcherStatus(1);
        // The earlier booking, allocated to 12, becomes DOW further down, and the test expects
        // that to make the screen start tracking it (trackButton set) before the new job is
        // accepted.
        String earlier = HistoryJobsTest.book("Allocated", "12");
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        book(menu);
        pickFromList("PayPal");
        press("Ok");
        String id = dispatched(menu);
        server.setBookingStatus(earlier, "DOW", "12");
        assertTrue("tracking the earlier booking", AppHost.waitFor(() -> menu.trackButton != null, 10000));
        server.pushNotification("send_job_ad", "New job", "{\"Booking\":{\"id_booking\":\"" + id
                + "\",\"id_client\":\"1\"},\"DriverToCar\":[{\"id_driver_to_car\":\"11\"}]}");
        server.setBookingStatus(id, "Allocated", "11");
        // The PayPal result is played back as cancelled first, which expects the failure message
        // and a retry. It is then played back as paid with a confirmation extra, and only after
        // that are the ad confirmation and a Paid PUT expected.
        PaymentJobTest.playPayPal(menu, Activity.RESULT_CANCELED, null);
        PaymentJobTest.failedThenRetryPaid("You canceled the payment process");
        PaymentJobTest.playPayPal(menu, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", new PaymentConfirmation("PAY-1")));
        waitForFragment(menu, "bookingAdConfirmation");
        assertTrue(lastRequest("PUT v1/client/booking/" + id + " ").contains("\"payment_status\":\"Paid\""));
    }

    @Test
    public void quickActionsChangeTheForm() throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        // Baseline price with cash payment; the later quick-action steps are measured against it.
        double cash = amount(menu);

        quickAction(menu, "Payment method");
        pickFromList("PayPal");
        settle();
        assertTrue(price(menu), price(menu).endsWith("\nPayPal"));
        // Switching to PayPal must add exactly 0.50; the 0.001 delta absorbs double rounding.
        assertEquals("card payments cost 0.50 more", cash + 0.5, amount(menu), 0.001);

        quickAction(menu, "Add via");
        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.ViaAddress), "British Museum");
        assertEquals(3, BookingManager.getInstance().bookingObj.RouteInfo.points_list.size());
        // The route request sent once the via is chosen must list it among its wayPoints.
        assertTrue(lastRequest("POST v1/client/hubble ").contains("\"wayPoints\":[{\"lat\":\"51.5194\""));
        double withVia = amount(menu);
        // The PayPal 0.50 is still included, so the via alone has to add more than 1.00.
        assertTrue(withVia + " > " + cash, withVia > cash + 1.5);
        quickAction(menu, "Remove via");
        assertEquals(null, menu.bookingForm.getEntryForDataType(BookingEntry.ViaAddress));
        // With the via gone, the price falls back to cash plus the PayPal 0.50 rather than to
        // cash.
        assertEquals(cash + 0.5, amount(menu), 0.001);

        quickAction(menu, "Add return journey");
        assertNotNull(menu.bookingForm.getEntryForDataType(BookingEntry.ReturnPickupTime));
        assertTrue(BookingManager.getInstance().hasReturnBooking);
        // Both journeys are priced, so the expected amount is twice the single fare; the looser
        // 0.02 delta allows for rounding across two prices.
        assertEquals("two journeys", 2 * (cash + 0.5), amount(menu), 0.02);
        quickAction(menu, "Remove return journey");
        assertEquals(null, menu.bookingForm.getEntryForDataType(BookingEntry.ReturnPickupTime));
        assertEquals(cash + 0.5, amount(menu), 0.001);

        GoogleMap map = find(menu.getWindow().getDecorView(), MapView.class).getMap();
        // The camera is first sent far away (0,0 at zoom 3), so only the quick action can bring
        // the bounds back onto the route.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        quickAction(menu, "View current route");
        // The bounds are read by reflection from the map's "cameraBounds" field and checked on two
        // corners of the route box.
        Field camera = GoogleMap.class.getDeclaredField("cameraBounds");
        camera.setAccessible(true);
        LatLngBounds route = (LatLngBounds) camera.get(map);
        assertEquals(51.4952, route.southwest.latitude, 1e-6);
        assertEquals(-0.1238, route.northeast.longitude, 1e-6);
    }

    /**
     * Resets the server's paid flag and dispatcher status, stops the AD listener, logs out only
     * when a session exists, and runs the screen through pause, stop and destroy in lifecycle
     * order. A last idle lets work posted during teardown run.
     */
    @After
    public void logOut() throws Exception {
        AppHost.server().setPaid(false);
        AppHost.server().setDispatcherStatus(0);
        SNotificationManager.getInstance().disableADListener();
        if (AccountManager.getInstance().isLogged()) AccountManager.getInstance().logoutClient();
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        idle(100);
    }

    // ---- playing the user ------------------------------------------------------------------------------------

    /** Logs in with the local-testing account and returns the map screen, laid out. */
    static MenuActivity login() throws Exception {
        // The result is discarded; the call only has to happen before the loading screen is built.
        AppHost.server();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Waits up to 15 s for the next activity and taps its login button.
        AppHost.nextActivity(15000).findViewById(R.id.btn_login).performClick();
        Intent[] next = {null};
        // The lambda cannot assign a local, so the started intent is kept in a one-element array
        // while waitFor polls for up to 20 s.
        assertTrue("logged in", AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000));
        // The map screen is built from the intent that login started, so its extras reach it;
        // setup runs the activity up to resumed and visible.
        screen = Robolectric.buildActivity(MenuActivity.class, next[0]).setup();
        // Gives the freshly shown screen half a second of looper time before it is returned.
        idle(500);
        return screen.get();
    }

    /** Picks pickup and drop-off through the address dialog and waits for the price. */
    static void route(MenuActivity menu, String from, String to) {
        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.PickupAddress), from);
        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.DropoffAddress), to);
        // Both addresses are set before settling, so the price request for the full route has
        // finished when this returns.
        settle();
    }

    /** Taps the row, types into the address dialog and picks the first place found. */
    static void chooseAddress(MenuActivity menu, BookingEntry row, String search) {
        // A down/up touch pair on the row's label, not performClick, opens the dialog.
        tap(text(row));
        AddressSelectorDialogFragment dialog = (AddressSelectorDialogFragment) waitForFragment(menu, "dialog");
        ((EditText) dialog.getView().findViewById(R.id.inputSearch)).setText(search);
        // Moves the clock 800 ms after typing so the search can run before the result list is
        // polled.
        idle(800);
        ListView list = dialog.getView().findViewById(R.id.list_view);
        assertTrue(search, AppHost.waitFor(() -> list.getCount() > 0, 10000));
        // Picks the first result: position 0 with id 0, and no row view.
        list.performItemClick(null, 0, 0);
        settle();
    }

    /** Taps the car in the horizontal picker and lets it scroll to the centre. */
    static void pickCar(MenuActivity menu, String car) {
        // Only the children the RecyclerView currently holds are searched, so a car that is not
        // attached ends in the AssertionError below.
        RecyclerView picker = find(menu.bookingForm.getEntryForDataType(BookingEntry.CarType).entryLayout, RecyclerView.class);
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (AppHost.visibleTexts(picker.getChildAt(i)).contains(car)) {
                picker.getChildAt(i).performClick();
                // 1.5 s lets the picker scroll the car to the centre, then settle waits for the
                // new price.
                idle(1500);
                settle();
                return;
            }
        }
        throw new AssertionError("no car " + car);
    }

    /** The price view's price line (price, then the payment method). */
    static String price(MenuActivity menu) {
        // Child 0 of the price view is this text and child 1 is the Book button; book() relies on
        // the same order.
        return ((TextView) menu.bookingPriceView.viewLayout.getChildAt(0)).getText().toString();
    }

    /** The price shown, as a number. */
    static double amount(MenuActivity menu) {
        // Example: "£12.30\nPayPal" keeps "£12.30", stripping everything but digits and dots gives
        // "12.30", which parses to 12.3. A line with no digits, such as "@Dropoff", throws
        // NumberFormatException.
        return Double.parseDouble(price(menu).split("\n")[0].replaceAll("[^0-9.]", ""));
    }

    /** Opens "+ details" and picks the action. */
    static void quickAction(MenuActivity menu, String title) {
        // The button opens a popup window, which pickFromPopup reads back as the latest popup.
        menu.quickActionsButton.performClick();
        pickFromPopup(title);
        settle();
    }

    static void book(MenuActivity menu) {
        // Relies on the price view's child order: child 1 is the Book button.
        Button book = (Button) menu.bookingPriceView.viewLayout.getChildAt(1);
        // Checks that Book is enabled before clicking, so an unpriced form fails with this
        // message.
        assertTrue("Book is enabled", book.isEnabled());
        book.performClick();
        idle(100);
    }

    /** With automatic dispatch on: the countdown is shown and the booking posted; returns its id. */
    static String dispatched(MenuActivity menu) throws Exception {
        // The "Finding you a cab now" countdown must show before the booking counts as dispatched.
        assertTrue(AppHost.waitFor(() -> dialogText().contains("Finding you a cab now"), 10000));
        // Waits until an id list exists and the POST has finished, so get(0) below returns the
        // posted booking.
        assertTrue(AppHost.waitFor(() -> BookingManager.getInstance().currentBookingIDs != null
                && !BookingManager.getInstance().postBookingRequestInProgress, 10000));
        // Pushed notifications reach the app only once it holds a socket connection to the server.
        assertTrue("the app listens on the socket", AppHost.waitFor(() -> AppHost.server().socketClientCount() > 0, 10000));
        return BookingManager.getInstance().currentBookingIDs.get(0);
    }

    /** Waits until no price request runs. */
    static void settle() {
        // The first idle lets a price request start, and the last lets its result reach the views.
        // The waitFor result is ignored, so after 10 s this returns even if a request is still
        // running.
        idle(100);
        AppHost.waitFor(() -> !BookingManager.getInstance().priceRequestInProgress, 10000);
        idle(100);
    }

    static TextView text(BookingEntry row) {
        for (int i = 0; i < row.entryLayout.getChildCount(); i++) {
            View child = row.entryLayout.getChildAt(i);
            // Button extends TextView, so buttons are skipped to get the row's label.
            if (child instanceof TextView && !(child instanceof Button)) return (TextView) child;
        }
        throw new AssertionError("row without text");
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events land at (5,5) inside the view; the up comes 20 ms after the down, so it
        // reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    /** A quick horizontal swipe across the view: right adds, left removes. */
    static void swipe(View view, boolean right) {
        long t = SystemClock.uptimeMillis();
        // A right swipe runs from x 10 to 400 and a left swipe from 400 to 10, passing 205 at 20
        // ms and ending at 40 ms.
        float from = right ? 10 : 400, to = right ? 400 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 5, 0));
        idle(100);
    }

    /** Picks the entry with this title in the list picker now shown. */
    static void pickFromList(String title) {
        // Polls for a showing dialog that holds the generic list, so a dialog still opening does
        // not fail the test.
        assertTrue(title, AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.genericListView) != null, 10000));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.genericListView);
        pickFrom(list, title);
    }

    /** Picks the entry with this title in the popup menu now shown. */
    static void pickFromPopup(String title) {
        // Unlike pickFromList, there is no wait: the popup must already be open.
        pickFrom(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class), title);
    }

    private static void pickFrom(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built afresh from the adapter. Their texts are joined with "|" and compared
            // to the title ignoring case, so a row showing two texts "A" and "B" matches only
            // "a|b".
            View row = list.getAdapter().getView(i, null, list);
            if (String.join("|", AppHost.visibleTexts(row)).equalsIgnoreCase(title)) {
                // Position i is also passed as the id.
                list.performItemClick(row, i, i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Presses the button with this title on the alert dialog now shown. */
    static void press(String title) {
        // A one-element array holds the button found inside the lambda.
        Button[] button = {null};
        assertTrue(title, AppHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
            // Only the positive and negative buttons are checked; if both match the title, the
            // negative one wins.
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && title.equalsIgnoreCase(b.getText().toString())) button[0] = b;
            }
            return button[0] != null;
        }, 10000));
        button[0].performClick();
        idle(100);
    }

    /** The texts of every toast shown so far in this test. */
    static String toasts() {
        StringBuilder texts = new StringBuilder();
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts without a view add nothing to the text.
            if (toast.getView() != null) texts.append(String.join(" ", AppHost.visibleTexts(toast.getView()))).append('\n');
        }
        return texts.toString();
    }

    /** The texts of the dialog now shown. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so contains checks inside waitFor simply keep
        // polling.
        return dialog == null || !dialog.isShowing() ? "" : String.join("|", AppHost.visibleTexts(dialog.getWindow().getDecorView()));
    }

    static DialogFragment waitForFragment(Activity activity, String tag) {
        DialogFragment[] shown = {null};
        // The activity must be a MenuActivity, or the cast throws. The wait also needs the
        // fragment's view, so callers can use getView() straight away.
        assertTrue(tag, AppHost.waitFor(() -> (shown[0] = (DialogFragment) ((MenuActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && shown[0].getView() != null, 10000));
        return shown[0];
    }

    /** The body of the last request that starts with "METHOD path ". */
    static String lastRequest(String start) throws Exception {
        List<String> received = AppHost.server().received();
        // Scanned from the end, so the most recent matching request is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(start)) return received.get(i);
        }
        throw new AssertionError("no request " + start);
    }

    /** The button with this text (any case) under the view. */
    static Button button(View view, String text) {
        // Depth-first in child order; returns the first match, or null when none matches, and
        // callers then click on null.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }


    /** Runs the main looper with the clock moving on, as time passes on a device. */
    static void idle(long millis) {
        // The condition is never true, so each waitFor runs its full 30 ms. This gives real time
        // before and after the looper clock is moved on by millis.
        AppHost.waitFor(() -> false, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.waitFor(() -> false, 30);
    }
}
