/*
 * Tests tracking a driver for a booking opened from the history list, using HistoryJobsTest's
 * helpers to create the booking and to pick rows and menu items. track opens the history, waits
 * for the booking id, taps its track row and waits until TrackingManager tracks that id and the
 * driver profile panel shows. The first test checks the panel, the map markers and each tracking
 * menu entry, then exits back to the booking form. The second opens the driver profile from the
 * driver's marker, then the reviews, and rebuilds both dialogs from saved state. Map state is read
 * and written through reflection on the GoogleMap object's private fields.
 */
package driver.insoftdev.androidpassenger;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import driver.insoftdev.androidpassenger.fragments.DriverProfileDialogFragment;
import driver.insoftdev.androidpassenger.fragments.ReviewListDialog;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;

import static driver.insoftdev.androidpassenger.HistoryJobsTest.book;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.choose;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.field;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.ids;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.openHistory;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.pick;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.sent;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.str;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.tapRow;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest {

    @After
    public void logOut() throws Exception {
        // Delegates to HistoryJobsTest's logOut after every test.
        new HistoryJobsTest().logOut();
    }

    @Test
    public void trackTheDriverFromHistoryAndUseTheTrackingMenu() throws Exception {
        String id = book("DOW", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        track(menu, id);

        // The tracking panel must show exactly two texts in this order: the driver's name, then
        // the car details on three lines.
        assertEquals(Arrays.asList("John Smith", "Toyota Prius\nSilver\nLD17 ABC"), AppHost.visibleTexts(menu.driverProfileTracking.mainView));
        // The booking form is removed for as long as tracking is on.
        assertNull(menu.bookingForm);
        GoogleMap map = field(MapManager.getInstance(), "map");
        // Positions are compared as strings, so coordinates must match exactly. The three listed
        // positions must be present, and the fourth must be absent.
        waitUntil("the route and only the tracked driver", () -> positions(map).containsAll(Arrays.asList("51.5308,-0.1238", "51.4952,-0.1441", "51.5155,-0.13"))
                && !positions(map).contains("51.501,-0.125"));

        // cameraBounds is cleared first, so a non-null value afterwards proves that View route set
        // it.
        setField(map, "cameraBounds", null);
        trackingMenu(menu, R.string.view_route);
        assertTrue(field(map, "cameraBounds") != null);

        trackingMenu(menu, R.string.call_driver);
        // getNextStartedActivity consumes the call intent, so the next read returns the SMS intent
        // and not this one.
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+447700900101", call.getAction() + " " + call.getDataString());
        trackingMenu(menu, R.string.sms_driver);
        Intent sms = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:+447700900101", sms.getAction() + " " + sms.getDataString());

        trackingMenu(menu, R.string.quick_messages);
        // Choosing the arrive-at-pickup entry and then 5 should make the app send an ETA message
        // for this booking, which sent is polled for.
        pick(menu, str(R.string.arrive_at_pickup_in));
        choose("5");
        waitUntil("the ETA goes to the driver", () -> sent("screen dap_eta_response_passenger to Drv: The passenger of booking " + id));

        trackingMenu(menu, R.string.exit_tracking_mode);
        assertFalse(TrackingManager.getInstance().isTracking);
        // Tracking stops straight away, but the switch back to the booking form happens later. The
        // looper is idled for a second before waiting for the form and quick actions to return and
        // the tracking views to go.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil("the booking form is back", () -> menu.bookingForm != null && menu.quickActionsButton != null && menu.trackButton == null && menu.driverProfileTracking == null);
    }

    @Test
    public void trackedDriversMarkerOpensTheProfileWithTheCarAndReviews() throws Exception {
        String id = book("DAP", "11");
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        track(menu, id);

        GoogleMap map = field(MapManager.getInstance(), "map");
        Marker driver = null;
        // The driver's marker is found by its latitude alone over a copy of the list; if no marker
        // matches, driver stays null.
        for (Marker marker : new ArrayList<Marker>(field(map, "markers"))) if (marker.getPosition().latitude == 51.5155) driver = marker;
        ((GoogleMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(driver);
        waitUntil("the driver profile", () -> menu.getSupportFragmentManager().findFragmentByTag("driverProfile") != null);
        DialogFragment profile = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("driverProfile");
        // Idling lets the profile fill its views before their texts are read.
        ShadowLooper.idleMainLooper();
        List<String> texts = AppHost.visibleTexts(profile.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("John Smith", "2 " + str(R.string.reviews), "Toyota Prius", "Silver", "LD17 ABC")));
        assertEquals(4.5f, ((RatingBar) profile.getView().findViewById(R.id.ratingBar)).getRating(), 0.001f); // (9 + 8) / 2 / 2 in half stars

        // Tapping the rating text opens the dialog tagged reviewList, whose list must hold exactly
        // two reviews.
        profile.getView().findViewById(R.id.ratingTextView).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment reviews = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("reviewList");
        ListView list = reviews.getView().findViewById(R.id.genericListView);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).containsAll(Arrays.asList("Friendly and on time.", "Clean car.")));

        // Both dialogs come back as the system re-creates them after the process was gone: from saved state alone.
        FragmentManager manager = menu.getSupportFragmentManager();
        // ReviewListDialog's context is a static field, cleared here so the rebuilt dialog cannot
        // lean on the one kept from the first dialog.
        Field context = ReviewListDialog.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        DialogFragment again = new DriverProfileDialogFragment();
        // The profile is rebuilt from its saved instance state only, with no arguments given.
        again.setInitialSavedState(manager.saveFragmentInstanceState(profile));
        again.show(manager, "driverProfileAgain");
        ((DialogFragment) Fragment.instantiate(menu, ReviewListDialog.class.getName(), reviews.getArguments())).show(manager, "reviewListAgain");
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.visibleTexts(again.getView()).containsAll(Arrays.asList("John Smith", "Toyota Prius")));
        // The rebuilt review list gets only the arguments of the first one and must still show
        // both reviews.
        assertEquals(2, ((ListView) manager.findFragmentByTag("reviewListAgain").getView().findViewById(R.id.genericListView)).getAdapter().getCount());
    }

    // ---- helpers ----

    static void track(MenuActivity menu, String id) throws Exception {
        ListView list = openHistory(menu);
        waitUntil("the booking", () -> ids(list).contains(id));
        // The row is found by booking id and the action is chosen by its localized, capitalized
        // title.
        tapRow(menu, list, id, LocalizationManager.getLocalizedStringCapitalized(R.string.track_your_driver_arrival));
        waitUntil("tracking with the driver's profile", () -> TrackingManager.getInstance().isTrackingBooking(id) && menu.driverProfileTracking != null);
    }

    static void trackingMenu(MenuActivity menu, int title) {
        // The track button opens the tracking menu. title is a string resource id, turned into the
        // same capitalized text the menu shows.
        menu.trackButton.performClick();
        pick(menu, LocalizationManager.getLocalizedStringCapitalized(title));
    }

    /** The stand-in Google map's markers as "lat,lng". */
    static List<String> positions(GoogleMap map) throws Exception {
        List<String> positions = new ArrayList<>();
        // The markers list is copied before it is iterated.
        for (Marker marker : new ArrayList<Marker>(field(map, "markers"))) {
            LatLng at = marker.getPosition();
            // Formatted with Java's double-to-string, so latitude 51.5155 and longitude -0.13
            // become "51.5155,-0.13", which is the form the tests compare.
            positions.add(at.latitude + "," + at.longitude);
        }
        return positions;
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields declared on the runtime class itself, not
        // inherited ones. setAccessible lets private fields be written.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
