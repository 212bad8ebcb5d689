/*
 * Runs the map screen end to end. It logs in through AppHost with a config naming the Google,
 * OpenStreetMap or Mapbox map, feeds location fixes through Robolectric's LocationManager shadow
 * and pushes socket messages from the test server. It then checks the pins, addresses, routes,
 * toasts, speech and notifications that follow. The Leaflet map runs in a WebView whose shadow
 * records every loaded URL, so lastCall can read back the app's JavaScript calls, and a hook can
 * run when a via marker is drawn. The Google and Mapbox maps are read through private fields by
 * reflection, and every wait polls for up to 30 seconds.
 */
package driver.insoftdev.androidpassenger;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManagerLeaflet;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManagerMapBox;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.SQPostBooking;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import standin.StandInServer;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's jobs: location and socket, the current address, nearby drivers, the three map providers and the
 * socket notifications, each driven through the app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.RecordingWebView.class)
public class MapScreenTest {

    /** Records every URL a WebView loads: the Leaflet page and each JavaScript call on it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all tests, so a test that reads it clears it first; synchronized
         * because the page bridge can load URLs from another thread.
         */
        static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A one-shot hook, run when a via marker (type 3) is added.
         */
        static Runnable onViaMarker;

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Cleared before it runs, so a via marker added by the hook itself cannot run it
            // again.
            if (onViaMarker != null && url.startsWith("javascript:addMarker(") && url.contains(",3,")) {
                Runnable run = onViaMarker;
                onViaMarker = null;
                run.run();
            }
            super.loadUrl(url);
        }
    }

    /**
     * The two location permissions the map screen asks for, and a result granting both in the same
     * order.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * Set by open; tests push socket messages and change booking statuses through it.
     */
    StandInServer server;

    @After
    public void logOut() {
        // Logs out only if someone is still logged in, then runs the queued main-looper work so it
        // does not spill into the next test.
        if (AccountManager.getInstance().isLogged()) {
            AccountManager.getInstance().logoutClient();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mapScreenRunsLocationAndSocketUntilLogout() throws Exception {
        // Opened without the location permission, so the screen asks for it and starts no updates.
        final MenuActivity map = open("google", false);
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(12, shadowOf(map).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        String[] asked = {null};
        // A location request made before permission is granted; the first fix that arrives later
        // must answer it with NoErr.
        GPSManager.getInstance().fetchCurrentLocation((error, result) -> asked[0] = error);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        map.onRequestPermissionsResult(12, LOCATION, GRANTED);
        moveTo(map, 51.5309, -0.1237);
        waitUntil("the fix reaches GPSManager", () -> GPSManager.lastKnownDeviceLocation != null
                && GPSManager.lastKnownDeviceLocation.getLatitude() == 51.5309);
        // Ten seconds of main-looper time let the pending request's callback run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("the fix answers the request made before it", SQError.NoErr, asked[0]);
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected() && server.socketClientCount() > 0);

        // Logout must close the socket on the server side, stop location updates and return to
        // LoginActivity.
        pickMenu(map, "logout");
        waitUntil("the socket closes", () -> server.socketClientCount() == 0);
        assertFalse(SNotificationManager.getInstance().isConnected());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(LoginActivity.class, AppHost.nextActivity(5000).getClass());
    }

    @Test
    public void currentLocationFillsThePickupAddress() throws Exception {
        final MenuActivity map = open("google", true);
        moveTo(map, 51.5194, -0.1270);
        waitUntil("the pickup shows the address", () -> shows(map, "British Museum, London"));
    }

    @Test
    public void nearbyDriversFollowMonitoringMessages() throws Exception {
        MenuActivity map = open("google", true);
        // The map manager's private map field holds the Google map whose markers are read.
        final GoogleMap google = field(MapManager.getInstance(), "map");
        waitUntil("the online drivers are shown", () -> googleMarkers(google).equals(
                list("available driver@51.5155,-0.13", "available driver@51.501,-0.125")));
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected());

        // Driver 12 goes offline and its marker goes, 11 moves to 51.52,-0.12 and stays available,
        // 14 is online but not available so it shows as unavailable, and 15 is offline and never
        // appears. Only 11 and 14 remain.
        server.pushNotification("monitoring", "", "{\"DriverToCar\":{\"12\":{\"online\":\"0\"},\"11\":{\"lat\":\"51.52\",\"lng\":\"-0.12\"},"
                + "\"14\":{\"id_driver_to_car\":\"14\",\"online\":\"1\",\"available\":\"0\",\"status\":\"1\",\"lat\":\"51.51\",\"lng\":\"-0.11\"},"
                + "\"15\":{\"id_driver_to_car\":\"15\",\"online\":\"0\",\"available\":\"1\",\"status\":\"1\",\"lat\":\"51.50\",\"lng\":\"-0.10\"}}}");
        waitUntil("the drivers move", () -> googleMarkers(google).equals(
                list("available driver@51.52,-0.12", "unavailable driver@51.51,-0.11")));
    }

    @Test
    public void leafletPageGetsMarkersDriversAndRouteAndReportsPinDrags() throws Exception {
        // Cleared so that loaded.get(0) below is this test's first URL.
        RecordingWebView.loaded.clear();
        final MenuActivity map = open("openstreet", true);
        WebView web = find(map.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/leaflet-mobile.html", RecordingWebView.loaded.get(0));
        moveTo(map, 51.5309, -0.1237);
        waitUntil("the pickup shows the address", () -> shows(map, "King's Cross Station, London"));

        // The WebView shadow does not run the page, so the test calls onPageFinished itself. The
        // app then zooms to the pickup and sends its pin and the driver pins as JavaScript calls.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/leaflet-mobile.html");
        assertTrue(RecordingWebView.loaded.contains("javascript:zoomToPosition(51.5309,-0.1237,13)"));
        assertTrue(RecordingWebView.loaded.contains("javascript:addMarker(51.5309,-0.1237,1,0,'Pickup')"));
        assertTrue(RecordingWebView.loaded.contains("javascript:addDriverMarker(51.5155,-0.13,4,'11')"));

        // In these calls marker type 1 is the pickup and 2 the dropoff. Posting a dropoff makes
        // the app draw a polyline that starts at the pickup.
        EventBusManager.postNewBookingData(checkpoint("Tower of London, London", 51.5081, -0.0759), 2, 0);
        waitUntil("the route is drawn", () -> lastCall("addPolyline").startsWith("javascript:addPolyline([[51.53"));
        assertTrue(RecordingWebView.loaded.contains("javascript:addMarker(51.5081,-0.0759,2,0,'Dropoff')"));

        // The page's "app" JavaScript interface is the MapManagerLeaflet itself, so its bridge
        // methods can be called directly.
        MapManagerLeaflet page = (MapManagerLeaflet) shadowOf(web).getJavascriptInterface("app");
        page.mapDragStarted();
        // The details button is hidden while the map is dragged and shown again when the drag
        // ends.
        assertFalse(shows(map, "+ details"));
        page.mapDragEnded();
        assertTrue(shows(map, "+ details"));
        // Asks for driver 11's details and names the JavaScript function the answer is sent to.
        page.getDriverDetails("11", "showDriverDetails");
        waitUntil("the tapped driver's details", () -> lastCall("showDriverDetails").contains("\"first_name\":\"John\""));
        page.mapPinDragged("51.5194", "-0.127", 1, 0);
        waitUntil("the dragged pickup is geocoded", () -> shows(map, "British Museum, London"));

        // a via pin dropped on the page's bridge thread while the map redraws its vias
        final ArrayList<RouteCheckpoint> vias = new ArrayList<>();
        // One via is set by reflection. When the page finishes, redrawing adds its marker and the
        // hook drops a second via at index 1 from another thread, waiting for it while the redraw
        // is still running. The list must end with both vias.
        vias.add(checkpoint("Tower Bridge, London", 51.5055, -0.0754));
        setField(page, "viaAddresses", vias);
        RecordingWebView.onViaMarker = () -> {
            Thread bridge = new Thread(() -> page.mapPinDragged("51.5033", "-0.1196", 3, 1));
            bridge.start();
            try { bridge.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        };
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/leaflet-mobile.html");
        waitUntil("the dropped via joins the route", () -> vias.size() == 2);
    }

    @Test
    public void googleMapLongPressAndPinDragSetTheRoute() throws Exception {
        final MenuActivity map = open("google", true);
        final GoogleMap google = field(MapManager.getInstance(), "map");
        moveTo(map, 51.5309, -0.1237);
        waitUntil("the pickup pin", () -> googleMarkers(google).contains("pickup@51.5309,-0.1237"));

        ((GoogleMap.OnMapLongClickListener) field(google, "longClickListener")).onMapLongClick(new LatLng(51.5081, -0.0759));
        // Row 1 of the picker that the long press opens sets the point as the dropoff, as the wait
        // below checks.
        pickFromList(1);
        waitUntil("the dropoff from the long press", () -> shows(map, "Tower of London, London")
                && googleMarkers(google).contains("dropoff@51.5081,-0.0759"));
        waitUntil("the route is drawn", () -> ((List<?>) field(google, "polylines")).size() == 1);
        // Drawing the route also sets the camera bounds.
        assertTrue(field(google, "cameraBounds") != null);

        Object pickup = null;
        // Finds the pickup marker by title ignoring case, moves it by reflection and reports the
        // drag end as the map would.
        for (Object marker : (List<?>) field(google, "markers")) {
            if ("pickup".equalsIgnoreCase((String) field(marker, "title"))) pickup = marker;
        }
        setField(pickup, "position", new LatLng(51.5194, -0.127));
        ((GoogleMap.OnMarkerDragListener) field(google, "markerDragListener")).onMarkerDragEnd((com.google.android.gms.maps.model.Marker) pickup);
        waitUntil("the dragged pickup is geocoded", () -> shows(map, "British Museum, London"));
    }

    @Test
    public void mapboxMapShowsPinsAndRoute() throws Exception {
        final MenuActivity map = open("mapbox", true);
        // The Mapbox map is set up asynchronously, so the test waits until MapManager's instance
        // is the Mapbox one before reading its map field.
        waitUntil("the Mapbox map is ready", () -> MapManager.getInstance() instanceof MapManagerMapBox);
        final MapboxMap mapbox = field(MapManager.getInstance(), "map");
        moveTo(map, 51.5309, -0.1237);
        waitUntil("the pickup pin", () -> mapboxMarkers(mapbox).contains("pickup@51.5309,-0.1237"));

        ((MapboxMap.OnMapLongClickListener) field(mapbox, "longClickListener")).onMapLongClick(new com.mapbox.mapboxsdk.geometry.LatLng(51.5081, -0.0759));
        pickFromList(1);
        waitUntil("the dropoff from the long press", () -> shows(map, "Tower of London, London")
                && mapboxMarkers(mapbox).contains("dropoff@51.5081,-0.0759"));
        waitUntil("the route is drawn", () -> ((List<?>) field(mapbox, "polylines")).size() == 1);
    }

    @Test
    public void screenMessageIsShownSpokenKeptNotifiedAndTracked() throws Exception {
        final MenuActivity map = open("google", true);
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected());
        final String booking = postBooking();
        // Pausing the activity puts the app in the background, where a screen message also posts a
        // system notification.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);

        // Setting DOW on the server pushes the status message; the app starts tracking the booking
        // and shows the driver's name.
        server.setBookingStatus(booking, "DOW", "11");
        waitUntil("the map tracks the booking's driver", () -> TrackingManager.getInstance().isTrackingBooking(booking) && shows(map, "John Smith"));
        // The newest stack entry is the message just pushed, and the same text is toasted.
        String message = GlobalNotifier.socketNotificationStack.get(GlobalNotifier.socketNotificationStack.size() - 1).message;
        assertTrue(message, message.startsWith("John is on the way"));
        assertTrue(AppHost.visibleTexts(ShadowToast.getLatestToast().getView()).contains(message));
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow TextToSpeech does not initialise by itself, so onInit is called with SUCCESS
        // before the spoken text is checked.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(message, shadowOf(voice).getLastSpokenText());
        List<Notification> notifications = shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // The notification's intent opens MenuActivity.
        assertEquals(MenuActivity.class.getName(), shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Finishing the booking ends tracking and brings up the rating dialog.
        server.setBookingStatus(booking, "Done", null);
        waitUntil("tracking ends and the journey is up for rating", () -> !TrackingManager.getInstance().isTrackingBooking(booking)
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.driverReviewRatingBar) != null);
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    /** Logs in with the config offering the given map provider, with or without the location permission. */
    MenuActivity open(String displayedMap, boolean locationAllowed) throws Exception {
        // The map provider is set before login so that the config loaded at login offers it; the
        // permission is granted before the screen asks for it.
        server = AppHost.server();
        server.setDisplayedMap(displayedMap);
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        return (MenuActivity) AppHost.loginAsTester();
    }

    static void moveTo(Activity activity, double lat, double lng) {
        // Lets one map update interval of main-looper time pass before the fix, then idles again
        // so the work the fix posts runs before the caller checks.
        ShadowLooper.idleMainLooper(AppSettings.CSMapUpdateInterval, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Wall-clock and elapsed-realtime stamps make the fix current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    static void waitUntil(String what, Callable<Boolean> condition) {
        // Fails the test with the given description if the condition is not true within 30 s.
        assertTrue(what, AppHost.waitFor(condition, 30000));
    }

    static boolean shows(Activity activity, String text) {
        // Looks for an exact match among all visible texts of the window.
        return AppHost.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, items);
        return list;
    }

    /** Opens the main menu with its button and picks the entry with the given title. */
    static void pickMenu(Activity activity, String title) {
        // The first ImageView under the content view is taken as the menu button. Every item whose
        // title matches ignoring case is clicked, and none if nothing matches.
        find(activity.findViewById(android.R.id.content), ImageView.class).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks a row of the list picker dialog the app shows. */
    static void pickFromList(int row) {
        // Idles first so the dialog is showing; the click passes no view, only the row's position
        // and id.
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.genericListView);
        list.performItemClick(null, row, row);
    }


    static String lastCall(String function) {
        // Stays empty when no call matched, so callers' startsWith or contains checks fail and
        // their waits keep polling.
        String last = "";
        // Iterating a synchronized list needs its lock held, as URLs may be added meanwhile.
        synchronized (RecordingWebView.loaded) {
            for (String url : RecordingWebView.loaded) if (url.startsWith("javascript:" + function + "(")) last = url;
        }
        return last;
    }

    static RouteCheckpoint checkpoint(String address, double lat, double lng) {
        RouteCheckpoint checkpoint = new RouteCheckpoint();
        checkpoint.address = address;
        // Coordinates are kept as strings, so 51.5081 becomes "51.5081"; the type is always
        // dropoff.
        checkpoint.lat = "" + lat;
        checkpoint.lng = "" + lng;
        checkpoint.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
        return checkpoint;
    }

    /** The stand-in Google map's markers as "title@lat,lng", driver and route pins alike. */
    static List<String> googleMarkers(GoogleMap map) throws Exception {
        List<String> markers = new ArrayList<>();
        for (Object marker : new ArrayList<>((List<?>) field(map, "markers"))) {
            LatLng at = field(marker, "position");
            markers.add(((String) field(marker, "title")).toLowerCase() + "@" + at.latitude + "," + at.longitude);
        }
        return markers;
    }

    static List<String> mapboxMarkers(MapboxMap map) throws Exception {
        List<String> markers = new ArrayList<>();
        // Same format as googleMarkers, read from the Mapbox map's private markers.
        for (Object marker : new ArrayList<>((List<?>) field(map, "markers"))) {
            com.mapbox.mapboxsdk.geometry.LatLng at = field(marker, "position");
            markers.add(((String) field(marker, "title")).toLowerCase() + "@" + at.getLatitude() + "," + at.getLongitude());
        }
        return markers;
    }

    /** A booking of the logged-in passenger, posted through the app's own request; returns its id. */
    static String postBooking() {
        Booking_Obj booking = new Booking_Obj();
        booking.Booking.pickup_lat = "51.5309";
        booking.Booking.pickup_lng = "-0.1237";
        booking.Booking.pickup_address = "King's Cross Station, London";
        booking.Booking.id_car_type = "1";
        // Posts one booking with only the pickup and car type set. Start returns before the server
        // answers, so the id is read once bookingIDs fills.
        final SQPostBooking post = new SQPostBooking(RuntimeEnvironment.getApplication());
        ArrayList<Booking_Obj> bookings = new ArrayList<>();
        bookings.add(booking);
        post.Start(bookings, () -> { });
        waitUntil("the booking is posted", () -> !post.bookingIDs.isEmpty());
        return post.bookingIDs.get(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // Walks from the owner's class up through its superclasses and returns the first field
        // with that name, so inherited private fields are found; throws NoSuchFieldException if no
        // class has it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // Looks only in the owner's own class, not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
