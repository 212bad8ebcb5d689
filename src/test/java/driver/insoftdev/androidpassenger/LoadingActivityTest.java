/*
 * Starts LoadingActivity with no saved login and checks that it loads the company config from the
 * server and moves on to LoginActivity, which shows the tester's e-mail.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import driver.insoftdev.androidpassenger.managers.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void startWithoutSavedCredentialsLoadsTheConfigAndOpensLogin() throws Exception {
        // The server is started first so the loading screen has a config to fetch.
        AppHost.server();
        Robolectric.buildActivity(LoadingActivity.class).setup();

        Activity next = AppHost.nextActivity(15000);
        assertNotNull(next);
        assertEquals(LoginActivity.class, next.getClass());
        assertEquals("Stand-in Cabs", AppSettings.getInstance().CSCompanyName);
        assertTrue(AppHost.visibleTexts(next.getWindow().getDecorView()).contains("tester@mail.example"));
    }
}
