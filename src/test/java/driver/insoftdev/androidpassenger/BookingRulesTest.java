package driver.insoftdev.androidpassenger;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import driver.insoftdev.androidpassenger.customViews.BookingEntry;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import standin.StandInServer;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static driver.insoftdev.androidpassenger.BookingJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules booking rests on: what is priced and when, the pickup time window, vouchers, addresses, dispatch. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {
    /**
     * Matches the pickup_time strings in the booking objects, so they can be parsed to epoch
     * millis.
     */
    static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Test
    public void priceFollowsTheRouteAndRowGestures() throws Exception {
        MenuActivity menu = login();
        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.PickupAddress), "King's Cross");
        // With only a pickup the form is in taxi regime, shows "@Dropoff" and sends no price
        // request.
        assertEquals("no drop-off: taxi regime, priced at the drop-off", "@Dropoff", price(menu).trim());
        // The trailing space keeps "POST v1/client/price/shuttle " requests out of the count.
        assertEquals("nothing is asked of the server", 0, count("POST v1/client/price "));

        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.DropoffAddress), "Victoria");
        double direct = amount(menu);
        // A right swipe on the pickup label inserts a via row.
        swipe(text(menu.bookingForm.getEntryForDataType(BookingEntry.PickupAddress)), true);
        BookingEntry via = menu.bookingForm.getEntryForDataType(BookingEntry.ViaAddress);
        assertNotNull("a swipe right on the pickup adds a via", via);
        chooseAddress(menu, via, "Tower of London");
        assertTrue(amount(menu) > direct);
        // A left swipe on the via removes it, and the price returns to the direct fare.
        swipe(text(via), false);
        settle();
        assertNull(menu.bookingForm.getEntryForDataType(BookingEntry.ViaAddress));
        assertEquals(direct, amount(menu), 0.001);

        // A left swipe on the drop-off clears it and puts the booking back in taxi regime.
        swipe(text(menu.bookingForm.getEntryForDataType(BookingEntry.DropoffAddress)), false);
        settle();
        assertEquals("@Dropoff", price(menu).trim());
        assertTrue(BookingManager.getInstance().bookingObj.isTaxiRegimeBooking);
    }

    @Test
    public void spentVoucherIsDroppedAndThePriceAskedAgain() throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        double full = amount(menu);
        // The first menu button opens the popup that holds "Vouchers".
        menu.menuButtons.get(0).performClick();
        pickFromPopup("Vouchers");
        VoucherJobTest.add(waitForFragment(menu, "dialog").getView(), "SPENT");
        settle();
        // The server rejects SPENT; the app must show the expiry toast and clear the active
        // voucher.
        assertTrue(toasts(), toasts().contains("voucher expired : SPENT"));
        assertNull(AccountManager.getInstance().getActiveVoucher());
        // The price is asked again without any voucher code and comes back equal to the full fare.
        assertFalse(lastRequest("POST v1/client/price ").contains("voucher_code"));
        assertEquals(full, amount(menu), 0.001);
    }

    @Test
    public void pickupTimeStaysInTheScheduleAndTheQuickReturnFollowsTheRoute() throws Exception {
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        BookingEntry time = menu.bookingForm.getEntryForDataType(BookingEntry.PickupTime);
        // Tomorrow at 10:12. The stored time is 10:10:00 because 12 minutes falls to 10 on the
        // 5-minute grid.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        later.set(Calendar.HOUR_OF_DAY, 10);
        later.set(Calendar.MINUTE, 12);
        chooseTime(menu, time, later);
        assertEquals("on the 5-minute grid", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(later.getTime()) + " 10:10:00",
                BookingManager.getInstance().bookingObj.Booking.pickup_time);
        assertTrue(lastRequest("POST v1/client/price ").contains("10:10:00"));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A past day is refused with the schedule dialog, and the stored pickup keeps its earlier
        // 10:10.
        chooseTime(menu, time, yesterday);
        assertTrue(dialogText(), dialogText().contains("The selected date is not in the operating schedule"));
        press("Ok");
        assertTrue(BookingManager.getInstance().bookingObj.Booking.pickup_time.endsWith(" 10:10:00"));

        swipe(text(time), true);
        settle();
        assertTrue("a swipe right on the time adds the return", BookingManager.getInstance().hasReturnBooking);
        // Return window check: arrival is pickup plus duration seconds, and the driver wait time
        // is in minutes. Example: duration 900 and wait 15 give pickup + 900000 + 900000 − 1000
        // ms, one second inside the window.
        long pickup = SERVER.parse(BookingManager.getInstance().bookingObj.Booking.pickup_time).getTime();
        long seconds = Long.parseLong(BookingManager.getInstance().bookingObj.Booking.duration);
        assertTrue(seconds > 60);
        assertTrue(BookingManager.isQuickReturnDate(new Date(pickup + seconds * 1000 + AppSettings.getInstance().CSBookingReturnDriverWaitTime * 60000L - 1000)));
        assertEquals("the quick return leaves when the journey ends", pickup + seconds * 1000,
                SERVER.parse(BookingManager.getInstance().returnBookingObj.Booking.pickup_time).getTime());
        swipe(text(menu.bookingForm.getEntryForDataType(BookingEntry.ReturnPickupTime)), false);
        settle();
        assertFalse(BookingManager.getInstance().hasReturnBooking);

        // Back on ASAP the form should keep the time current. Moving the clock 601 s, just over
        // ten minutes, must trigger at least one more price request.
        button(time.entryLayout, "ASAP").performClick();
        settle();
        int asked = count("POST v1/client/price ");
        idle(601000);
        settle();
        assertTrue("back on ASAP the time is kept current and priced again", count("POST v1/client/price ") > asked);

        // A return is added right before booking, so the check below shows the next form starting
        // without it.
        swipe(text(time), true);
        settle();
        book(menu);
        pickFromList("Cash");
        waitForFragment(menu, "bookingShortDetails");
        assertFalse("the next form starts without a return", BookingManager.getInstance().hasReturnBooking);
    }

    @Test
    public void shuttleTimesComeFromTheServersListAndSeatsArePriced() throws Exception {
        // Shuttle is enabled on the server before login, so the transport row offers "Shuttle
        // transport".
        AppHost.server().setConfig("shuttle", "enabled", 1);
        MenuActivity menu = login();
        button(menu.bookingForm.getEntryForDataType(BookingEntry.TransportType).entryLayout, "Shuttle transport").performClick();
        route(menu, "King's Cross", "Victoria");
        assertTrue(lastRequest("POST v1/client/price/shuttle ").length() > 0);
        BookingEntry time = menu.bookingForm.getEntryForDataType(BookingEntry.PickupTimeShuttle);
        // pickup_time stays "" until one of the server's listed times is chosen.
        assertEquals("a listed time is needed", "", BookingManager.getInstance().bookingObj.Booking.pickup_time);

        tap(text(time));
        DialogFragment picker = waitForFragment(menu, "tagSlideDateTimeDialogFragment");
        idle(100);
        NumberPicker list = picker.getView().findViewById(R.id.fixedNumberPicker);
        assertEquals("06:00|08:00|10:00|12:00|14:00|16:00|18:00|20:00", String.join("|", list.getDisplayedValues()));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        find(picker.getView(), DatePicker.class).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The wheel is not moved, so OK takes the first listed time, 06:00.
        button(picker.getView(), "OK").performClick();
        settle();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + " 06:00:00",
                BookingManager.getInstance().bookingObj.Booking.pickup_time);
        double one = amount(menu);

        turnFirstWheel(menu, BookingEntry.Passengers);
        assertTrue(lastRequest("POST v1/client/price/shuttle ").contains("\"passengers_number\":\"2\""));
        // Two passengers must cost more than 1.5 times one, since each seat is priced.
        assertTrue("each passenger pays a seat: " + one + " -> " + amount(menu), amount(menu) > one * 1.5);
        turnFirstWheel(menu, BookingEntry.Luggage);
        assertTrue(lastRequest("POST v1/client/price/shuttle ").contains("\"checkin_luggage\":\"1\""));
        // One step on the first luggage wheel is labelled "Extra 1 large".
        assertEquals("Extra 1 large", text(menu.bookingForm.getEntryForDataType(BookingEntry.Luggage)).getText().toString());
    }

    @Test
    public void googlePlacesWhenHubbleIsOffAndPickupOnlyInTheServiceArea() throws Exception {
        // With autocomplete off, searches go to Google Places, as the place details request below
        // shows.
        AppHost.server().setConfig("autocomplete", "enabled", 0);
        MenuActivity menu = login();
        chooseAddress(menu, menu.bookingForm.getEntryForDataType(BookingEntry.PickupAddress), "Brighton");
        assertTrue(dialogText(), dialogText().contains("This address is outside the service area"));
        // The out-of-area pick is dismissed and no route point is stored.
        pickFromList("Ok");
        assertEquals(0, BookingManager.getInstance().bookingObj.RouteInfo.points_list.size());

        route(menu, "Paddington", "Waterloo");
        // No trailing space here, so the prefix also matches the request's query string.
        assertTrue(lastRequest("GET maps/api/place/details/json").length() > 0);
        assertEquals("51.5154", BookingManager.getInstance().bookingObj.RouteInfo.points_list.get(0).lat);
        assertTrue(price(menu), price(menu).startsWith("£"));

        tap(text(menu.bookingForm.getEntryForDataType(BookingEntry.DropoffAddress)));
        View search = waitForFragment(menu, "dialog").getView();
        ((EditText) search.findViewById(R.id.inputSearch)).setText("Victoria & Albert");
        idle(800);
        ListView found = search.findViewById(R.id.list_view);
        // Exactly one result proves the text after "&" was part of the search.
        assertTrue("the whole text is searched", AppHost.waitFor(() -> found.getCount() == 1, 10000));
        assertEquals("Victoria & Albert Museum, Cromwell Road, London, SW7 2RL", found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);
        settle();
    }

    @Test
    public void noDriverFoundCancelsTheBooking() throws Exception {
        StandInServer server = AppHost.server();
        server.setDispatcherStatus(1);
        MenuActivity menu = login();
        route(menu, "King's Cross", "Victoria");
        book(menu);
        pickFromList("Cash");
        String id = dispatched(menu);
        server.pushNotification("send_job_ad", "New job", "{\"Booking\":{\"id_booking\":\"" + id
                + "\",\"id_client\":\"1\"},\"DriverToCar\":[{\"id_driver_to_car\":\"11\"}]}");
        // The decline names the booking and driver id 1; with its only driver gone, the booking is
        // cancelled.
        server.pushNotification("decline_job", "Declined", "{\"Booking\":[\"" + id + "\",\"1\"]}");
        assertCancelled(id);

        press("Ok");
        book(menu);
        String second = dispatched(menu);
        // No job ad this time: moving the clock 61 s lets the countdown run out.
        idle(61000);
        assertCancelled(second);
    }

    @After
    public void logOut() throws Exception {
        // Restores autocomplete on and shuttle off before the shared logout. A fresh
        // BookingJobTest works here because logOut uses only static and singleton state.
        AppHost.server().setConfig("autocomplete", "enabled", 1);
        AppHost.server().setConfig("shuttle", "enabled", 0);
        new BookingJobTest().logOut();
    }

    /** Every notified driver declined, or the countdown ran out: the booking is cancelled and the passenger told. */
    static void assertCancelled(String id) throws Exception {
        // Waits for the "Cannot find driver" dialog, then checks it explains the cancellation and
        // that the booking was PUT as Cancelled.
        assertTrue(AppHost.waitFor(() -> dialogText().contains("Cannot find driver"), 10000));
        assertTrue(dialogText(), dialogText().contains("Your booking has been canceled"));
        assertTrue(lastRequest("PUT v1/client/booking/" + id + " ").contains("\"status\":\"Cancelled\""));
    }

    /** Taps LATER on the time row and sets the picker's day and time. */
    static void chooseTime(MenuActivity menu, BookingEntry row, Calendar when) {
        // LATER opens the date-time picker fragment.
        button(row.entryLayout, "LATER").performClick();
        DialogFragment picker = waitForFragment(menu, "tagSlideDateTimeDialogFragment");
        find(picker.getView(), DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        find(picker.getView(), TimePicker.class).setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        find(picker.getView(), TimePicker.class).setCurrentMinute(when.get(Calendar.MINUTE));
        button(picker.getView(), "OK").performClick();
        settle();
    }

    /** Taps the row and turns the first wheel of its picker one step on. */
    static void turnFirstWheel(MenuActivity menu, int row) {
        tap(text(menu.bookingForm.getEntryForDataType(row)));
        NumberPicker wheel = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        // setValue does not call the change listener, so the listener is fetched from the shadow
        // and called by hand with the old and new values.
        wheel.setValue(wheel.getValue() + 1);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, wheel.getValue() - 1, wheel.getValue());
        press("Ok");
        settle();
    }

    /**
     * Counts every received request with the prefix, not only the latest one.
     */
    static int count(String start) throws Exception {
        int n = 0;
        for (String request : AppHost.server().received()) if (request.startsWith(start)) n++;
        return n;
    }
}
