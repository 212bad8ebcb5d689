/*
 * Checks the rules behind the map screen: location updates start only after permission, the
 * address is geocoded again only after a real move, only some socket messages reach the passenger,
 * and a lost socket is noticed. Each test logs in through AppHost, moves the device with
 * MapScreenTest.moveTo and pushes messages from the test server. The teardown logs out whoever is
 * still logged in.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import standin.StandInServer;

import static driver.insoftdev.androidpassenger.MapScreenTest.LOCATION;
import static driver.insoftdev.androidpassenger.MapScreenTest.moveTo;
import static driver.insoftdev.androidpassenger.MapScreenTest.shows;
import static driver.insoftdev.androidpassenger.MapScreenTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the map screen's jobs rest on: when location runs and re-geocodes, which socket messages count, socket loss. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @After
    public void logOut() {
        if (AccountManager.getInstance().isLogged()) {
            AccountManager.getInstance().logoutClient();
        }
        AppHost.waitFor(() -> true, 0);
    }

    @Test
    public void locationStartsOnlyWhenAllowedAndMovesUnder25MetresKeepTheAddress() throws Exception {
        final MenuActivity map = (MenuActivity) AppHost.loginAsTester();
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // 12 is the request code the map screen asks with; denying both permissions must leave no
        // location listener registered.
        map.onRequestPermissionsResult(12, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        map.onRequestPermissionsResult(12, LOCATION, MapScreenTest.GRANTED);
        moveTo(map, 51.5309, -0.1237);
        waitUntil("the first fix is geocoded", () -> shows(map, "King's Cross Station, London"));
        // The fix last geocoded, kept so it can be compared by identity after a small move.
        Location geocoded = GPSManager.lastBookingNotificationCoord;

        // 0.0001 degrees of latitude is about 11 m, under 25 m. The device location updates, but
        // the geocoded fix stays the same object and the address is kept.
        moveTo(map, 51.5310, -0.1237);
        assertEquals(51.5310, GPSManager.lastKnownDeviceLocation.getLatitude(), 0);
        assertSame(geocoded, GPSManager.lastBookingNotificationCoord);

        // From 51.5310 to 51.5194 is about 1.3 km, far enough for the new place to be geocoded.
        moveTo(map, 51.5194, -0.1270);
        waitUntil("a real move is geocoded again", () -> shows(map, "British Museum, London"));
    }

    @Test
    public void onlyScreenMessagesForThisPassengerAreShownAndOnlyInTheBackgroundNotified() throws Exception {
        StandInServer server = AppHost.server();
        MenuActivity map = (MenuActivity) AppHost.loginAsTester();
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected());
        final int before = GlobalNotifier.socketNotificationStack.size();

        // Only the confirm_job message should count. The first message differs from it only in the
        // second Booking field and template, the second is a new_booking message, and the third
        // names no known template.
        server.pushNotification("dow", "For another passenger", "{\"Booking\":[\"98\",\"2\",\"11\"]}");
        server.pushNotification("new_booking", "For the back office", "{\"Booking\":[\"98\",\"1\",\"King's Cross\"]}");
        server.pushNotification("no_such_template", "Unknown", "{\"Booking\":[\"98\",\"1\",\"11\"]}");
        server.pushNotification("confirm_job", "Your booking 98 is confirmed.", "{\"Booking\":[\"98\",\"1\",\"11\"]}");
        waitUntil("the passenger's message arrives", () -> GlobalNotifier.socketNotificationStack.size() > before);

        // Exactly one entry is added, and it is the passenger's own message.
        assertEquals(before + 1, GlobalNotifier.socketNotificationStack.size());
        assertEquals("Your booking 98 is confirmed.", GlobalNotifier.socketNotificationStack.get(before).message);
        assertFalse(TrackingManager.getInstance().isTracking);
        // The activity stays in the foreground, so no system notification is posted.
        assertTrue(shadowOf((NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void losingTheSocketIsReported() throws Exception {
        AppHost.server();
        // A separate server, so stopping it cuts this app's socket without stopping the shared
        // one. The app is pointed at it before the loading screen starts.
        StandInServer own = StandInServer.start();
        AppSettings.CSLocalTestingApiURL = own.baseUrl();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Activity login = AppHost.nextActivity(15000);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MenuActivity.class, AppHost.nextActivity(20000).getClass());
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected());

        own.stop();
        // Fails after 30 s unless the app reports the connection as lost.
        waitUntil("the loss is reported", () -> !SNotificationManager.getInstance().isConnected());
    }
}
