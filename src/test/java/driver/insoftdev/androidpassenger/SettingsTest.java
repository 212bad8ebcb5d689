/*
 * Tests the settings screen reached from the map screen's menu. openSettings picks the menu item
 * and takes the next started activity, and click taps preference rows by position. One test reads
 * the version title and chooses a language, then follows that choice through the saved file, the
 * preference title, the re-login notice and, after logout, the default and resource locales. The
 * other test turns auto tracking off and checks that a driver status message arriving over the
 * socket does not start tracking. The @After hook logs out and puts the default locale back to US.
 */
package driver.insoftdev.androidpassenger;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import standin.StandInServer;

import static driver.insoftdev.androidpassenger.MapScreenTest.pickFromList;
import static driver.insoftdev.androidpassenger.MapScreenTest.pickMenu;
import static driver.insoftdev.androidpassenger.MapScreenTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: version, language and auto tracking, opened from the map screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void logOut() {
        if (AccountManager.getInstance().isLogged()) {
            AccountManager.getInstance().logoutClient();
        }
        // The condition is already true and no time is allowed, so this call runs only for what
        // waitFor does while waiting; its result is ignored.
        AppHost.waitFor(() -> true, 0);
        Locale.setDefault(Locale.US);
    }

    @Test
    public void settingsShowTheVersionAndSaveLanguageAndAutoTracking() throws Exception {
        MenuActivity map = (MenuActivity) AppHost.loginAsTester();
        SettingsActivity settings = openSettings(map);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The version title must match this exact text, including the spaces around the colon.
        assertEquals("Version : 1.0.38", screen.findPreference("preference_key_version").getTitle().toString());

        // Row positions follow the list order: row 1 opens the language choices and row 2 toggles
        // auto tracking.
        click(settings, 1);
        // Entry 3 of the language list is the one saved as es in CSAppLanguage.
        pickFromList(3);
        assertEquals("es", DefaultsManager.readStringFromFile("CSAppLanguage"));
        assertEquals("Español", screen.findPreference("preference_key_language").getTitle().toString());
        // Changing the language shows an alert telling the user to log in again.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("log in again"));

        click(settings, 2);
        // The default of true means this check fails unless the tap actually stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preference_key_auto_tracking", true));
        // Settings is paused through the instrumentation before finish, so its onPause runs just
        // as it would when the user leaves the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        settings.finish();

        pickMenu(map, "logout");
        // The new language takes effect, both as the JVM default and in the app resources' locale,
        // only after the logout.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void withAutoTrackingOffDriverStatusMessagesDoNotStartTracking() throws Exception {
        StandInServer server = AppHost.server();
        MenuActivity map = (MenuActivity) AppHost.loginAsTester();
        SettingsActivity settings = openSettings(map);
        click(settings, 2);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        settings.finish();
        // The socket must be connected before the status is sent. The stack size is recorded in
        // before so that the message's arrival shows up as growth.
        waitUntil("the socket connects", () -> SNotificationManager.getInstance().isConnected());
        final int before = GlobalNotifier.socketNotificationStack.size();

        // A booking is posted and its status is set on the server, which sends the app a driver
        // status message.
        server.setBookingStatus(MapScreenTest.postBooking(), "DOW", "11");
        waitUntil("the message arrives", () -> GlobalNotifier.socketNotificationStack.size() > before);
        // Waiting a full second on a condition that is never true gives the app time to react
        // before the check that tracking stayed off.
        AppHost.waitFor(() -> false, 1000);
        assertFalse(TrackingManager.getInstance().isTracking);
    }

    /** Opens the settings from the map screen's menu. */
    static SettingsActivity openSettings(MenuActivity map) {
        pickMenu(map, "settings");
        // The next activity started within 5000 ms is taken to be the settings screen and cast to
        // it.
        return (SettingsActivity) AppHost.nextActivity(5000);
    }

    /** Taps a row of the preference list. */
    static void click(SettingsActivity settings, int row) {
        // Run before the tap so the preference fragment's list view is in place when it is looked
        // up.
        AppHost.waitFor(() -> true, 0);
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // No row view is passed; the row number serves as both the position and the id.
        list.performItemClick(null, row, row);
        // Run after the tap so the click's work is processed before the caller checks its effects.
        AppHost.waitFor(() -> true, 0);
    }
}
