/*
 * Drives the passenger app's booking history, payment, rating, live-tracking and terms screens
 * against the server from AppHost, reusing the booking, tapping and waiting helpers of
 * HistoryJobsTest and TrackingJobTest. Each test first creates bookings on the server, then logs
 * in as the tester and opens the screen. It then checks what the app shows, toasts or sends back.
 * The history list is paged and split into three tabs, so most checks wait or scroll until the
 * wanted booking ids have loaded. The two private helpers at the end read a row's action menu and
 * scroll the list until given bookings appear.
 */
package driver.insoftdev.androidpassenger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import driver.insoftdev.androidpassenger.fragments.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;

import static driver.insoftdev.androidpassenger.HistoryJobsTest.answer;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.book;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.call;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.choose;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.get;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.ids;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.menu;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.openHistory;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.pick;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.popupTitles;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.rate;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.sent;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.str;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.tab;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.tapRow;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.toasted;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.waitUntil;
import static driver.insoftdev.androidpassenger.TrackingJobTest.track;
import static driver.insoftdev.androidpassenger.TrackingJobTest.trackingMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the history, rating, tracking and terms jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    @After
    public void logOut() throws Exception {
        // Reuses HistoryJobsTest's teardown, then turns post-booking payment back on in the server
        // config, because payLaterIsRefusedWhenSwitchedOffAndForCashAgain switches it off and
        // later tests load the same config.
        new HistoryJobsTest().logOut();
        AppHost.server().setConfig("passengerApplication", "enablePostBookingPayment", 1);
    }

    @Test
    public void rowActionsFollowTheStatusAndThePayment() throws Exception {
        // Bookings are created on the server before login, so the history loaded after login
        // already holds them.
        String unallocated = book("Unallocated", null), allocated = book("Allocated", "11"), paid = book("Allocated", "11", "Paid");
        String dow = book("DOW", "11"), pob = book("POB", "11"), done = book("Done", "11"), cancelled = book("Cancelled", null);
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        // The first tab lists bookings in progress; showAll scrolls it until all four have been
        // paged in.
        showAll(list, allocated, paid, dow, pob);
        String details = str(R.string.booking_details), track = LocalizationManager.getLocalizedStringCapitalized(R.string.track_your_driver_arrival),
                ready = str(R.string.ready_for_pickup), pay = str(R.string.pay);
        // An Allocated unpaid booking offers ready-for-pickup and pay, and the paid one below
        // loses pay.
        assertEquals(Arrays.asList(details, ready, pay), actions(menu, list, allocated));
        assertEquals(Arrays.asList(details, ready), actions(menu, list, paid));
        // DOW adds tracking to the Allocated actions, while POB keeps tracking and pay but drops
        // ready-for-pickup.
        assertEquals(Arrays.asList(details, track, ready, pay), actions(menu, list, dow));
        assertEquals(Arrays.asList(details, track, pay), actions(menu, list, pob));
        // radioButton2 is the tab listing the Unallocated booking, the only one that offers
        // cancelling.
        tab(menu, R.id.radioButton2);
        waitUntil("the pending tab", () -> ids(list).contains(unallocated));
        assertEquals(Arrays.asList(details, str(R.string.cancel_booking)), actions(menu, list, unallocated));
        // radioButton3 lists the Done and Cancelled bookings; only Done can be rated, and
        // Cancelled offers details alone.
        tab(menu, R.id.radioButton3);
        showAll(list, done, cancelled);
        assertEquals(Arrays.asList(details, str(R.string.rate_journey)), actions(menu, list, done));
        assertEquals(Arrays.asList(details), actions(menu, list, cancelled));
    }

    @Test
    public void cancelAndReadyForPickupShowTheServersRefusal() throws Exception {
        String pending = book("Unallocated", null), allocated = book("Allocated", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        waitUntil("the allocated booking", () -> ids(list).contains(allocated));
        tab(menu, R.id.radioButton2);
        waitUntil("the pending booking", () -> ids(list).contains(pending));

        // The booking is finished on the server while the app still lists it as pending, so the
        // cancel request is refused and the server's reason is appended to the failure toast.
        AppHost.server().setBookingStatus(pending, "Done", "11");
        tapRow(menu, list, pending, str(R.string.cancel_booking));
        waitUntil("cancel failed", () -> toasted(str(R.string.cancel_booking_failed)) && toasted("\nBooking " + pending + " is already Done"));
        // After the refusal, neither the success toast nor the cancellation email may appear.
        assertFalse(toasted(str(R.string.booking_canceled)));
        assertFalse(sent("email job_cancelled"));

        tab(menu, R.id.radioButton1);
        waitUntil("the allocated booking", () -> ids(list).contains(allocated));
        // Changing the tester's password on the server makes the app's next request with its saved
        // credentials fail, which is how ready-for-pickup is made to fail here.
        call("PUT", "client/1", "{\"Client\":{\"password\":\"changedpass\"}}");
        try {
            tapRow(menu, list, allocated, str(R.string.ready_for_pickup));
            waitUntil("the notification failed", () -> toasted(str(R.string.cannot_send_notification) + "\nWrong email or password"));
            assertFalse(sent("ready for pickup: booking " + allocated));
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests unable to
            // log in.
            call("PUT", "client/1", "{\"Client\":{\"password\":\"testpassword\"}}", "changedpass");
        }
    }

    @Test
    public void payLaterIsRefusedWhenSwitchedOffAndForCashAgain() throws Exception {
        String id = book("Allocated", "11");
        // Switched off before login, so the app loads the setting as off and tapping pay brings up
        // the disabled dialog.
        AppHost.server().setConfig("passengerApplication", "enablePostBookingPayment", 0);
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        waitUntil("the booking", () -> ids(list).contains(id));
        tapRow(menu, list, id, str(R.string.pay));
        answer(str(R.string.post_booking_payments_disabled), DialogInterface.BUTTON_POSITIVE);
        // Once that dialog is dismissed, no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());

        // Setting the flag in the client's settings directly avoids reloading the config. Choosing
        // Cash for a booking whose method is already cash is then refused with its own dialog, and
        // the server still stores cash.
        AppSettings.getInstance().CSPaymentEnableClientPostBookingPayments = true;
        tapRow(menu, list, id, str(R.string.pay));
        choose("Cash");
        answer(str(R.string.payment_method_was_already_cash), DialogInterface.BUTTON_POSITIVE);
        assertTrue(get("booking/complex", id).contains("\"payment_method\":\"cash\""));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void aNewBookingBetweenPagesOffersToReload() throws Exception {
        List<String> ids = new ArrayList<>();
        // add(0, ...) puts each new booking first, matching the list's newest-first order.
        for (int i = 0; i < 4; i++) ids.add(0, book("Allocated", "11"));
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        assertEquals(ids.subList(0, 3), ids(list));
        // Booked after the first page loaded, so the next page request meets one booking more than
        // the app has counted.
        String newest = book("Allocated", "11");

        // Scrolling to the last row asks for the next page. The app offers to reload, and
        // accepting restarts from the top: the new booking first, then the two latest of the
        // earlier four.
        list.setSelection(list.getAdapter().getCount() - 1);
        answer(str(R.string.new_bookings_reload_data_question), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the list from the top", () -> ids(list).size() >= 3 && ids(list).subList(0, 3).equals(Arrays.asList(newest, ids.get(0), ids.get(1))));
    }

    @Test
    public void aPageThatArrivesAfterATabSwitchStaysInItsOwnTab() throws Exception {
        String pending = book("Unallocated", null), allocated = book("Allocated", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        waitUntil("the allocated booking", () -> ids(list).contains(allocated));
        // The fragment is found by its "dialog" tag and its buttons are clicked back to back with
        // no wait, so the tab switch lands before the refreshed page is delivered.
        HistoryDialogFragment history = (HistoryDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
        history.getView().findViewById(R.id.barButtonRefresh).performClick();
        history.getView().findViewById(R.id.radioButton2).performClick(); // before the refreshed page arrives
        waitUntil("the pending tab", () -> ids(list).contains(pending));
        // The late page of the first tab must be dropped, not shown under the pending tab.
        assertFalse(ids(list).contains(allocated));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void aTabKeepsPagingAfterAnotherTabReachedItsEnd() throws Exception {
        List<String> pending = new ArrayList<>();
        // Four pending bookings on a screen that fits three per page, so the fourth needs a second
        // page.
        for (int i = 0; i < 4; i++) pending.add(0, book("Unallocated", null));
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        ListView list = openHistory(menu);
        tab(menu, R.id.radioButton2);
        waitUntil("the first pending page", () -> ids(list).equals(pending.subList(0, 3)));
        tab(menu, R.id.radioButton1);
        // Each poll scrolls the allocated tab to its last row until the loading footer is gone,
        // meaning that tab has reached its end.
        waitUntil("the end of the allocated list", () -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getFooterViewsCount() == 0;
        });
        tab(menu, R.id.radioButton2);
        // Back on the pending tab, paging must still fetch the fourth booking although the other
        // tab has ended.
        showAll(list, pending.get(3));
    }

    @Test
    public void theDoneMessageAsksForARating() throws Exception {
        String id = book("POB", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        // The Done status reaches the app as a socket message, so both the app and the server must
        // see the connection before the status changes.
        waitUntil("the socket", () -> SNotificationManager.getInstance().isConnected() && AppHost.server().socketClientCount() > 0);
        AppHost.server().setBookingStatus(id, "Done", null);
        // Five stars and four and a half are stored as 10.0 and 9.0, twice the star values, as the
        // assertion below expects.
        rate(5, 4.5f, "");
        waitUntil("rating saved", () -> toasted(str(R.string.rating_saved)));
        assertTrue(get("driver_rating", null).contains("\"id_driver\":\"1\",\"id_client\":\"1\",\"id_booking\":\"" + id + "\",\"driver_rating\":\"10.0\",\"service_rating\":\"9.0\""));
    }

    @Test
    public void theEtaRequestIsOfferedOnlyWhileTheDriverIsOnTheWay() throws Exception {
        String dow = book("DOW", "11"), dap = book("DAP", "12");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        track(menu, dow);
        trackingMenu(menu, R.string.quick_messages);
        // While the booking is DOW, quick messages offer both the ETA request and
        // arrive-at-pickup, and the request reaches the driver as a screen message naming the
        // booking.
        assertEquals(Arrays.asList(str(R.string.request_eta_for_pickup), str(R.string.arrive_at_pickup_in)), popupTitles(menu));
        pick(menu, str(R.string.request_eta_for_pickup));
        waitUntil("the request goes to the driver", () -> sent("screen dap_eta_request_passenger to Drv: The passenger of booking " + dow));

        trackingMenu(menu, R.string.exit_tracking_mode);
        // Leaving tracking gets a second of main-looper time to finish before the DAP booking is
        // tracked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        track(menu, dap);
        trackingMenu(menu, R.string.quick_messages);
        // For DAP only arrive-at-pickup is offered, and tracking has moved to the DAP booking.
        assertEquals(Arrays.asList(str(R.string.arrive_at_pickup_in)), popupTitles(menu));
        assertTrue(TrackingManager.getInstance().isTrackingBooking(dap));
    }

    @Test
    public void termsThatCannotBeFetchedAreReportedUnavailable() throws Exception {
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        // The API URL is changed only after login, so the failure comes from the terms fetch and
        // not from logging in.
        AppSettings.getInstance().CSAPIURL = "http://127.0.0.1:1/";
        menu(menu, R.string.terms_and_conditions);
        waitUntil("page unavailable", () -> toasted(str(R.string.page_unavailable)));
        // After the failure, no web view dialog may be left open.
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("simpleWebViewDialog") == null);
    }

    /** The actions the booking's row offers; the menu is left for the next tap to cover. */
    private static List<String> actions(MenuActivity menu, ListView list, String id) {
        // The row's adapter index; setSelection scrolls it onto the screen and idling lets the
        // list lay it out.
        int row = ids(list).indexOf(id);
        list.setSelection(row);
        ShadowLooper.idleMainLooper();
        // A ListView has child views only for visible rows, so the child is the adapter index
        // minus the first visible position. For example, row 5 with row 3 first visible is child
        // 2.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        ShadowLooper.idleMainLooper();
        // Returns the titles of the popup that the click opened.
        return popupTitles(menu);
    }

    /** Scrolls to the end of the list until it shows these bookings. */
    private static void showAll(ListView list, String... bookings) {
        // Each poll selects the last row, which asks for the next page, until every id is present;
        // waitUntil fails the test if they never all arrive.
        waitUntil("the bookings " + Arrays.asList(bookings), () -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return ids(list).containsAll(Arrays.asList(bookings));
        });
    }
}
