package driver.insoftdev.androidpassenger;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher under Robolectric against the stand-in server,
 * follows each activity it starts, prints the visible texts of the screen it ends on and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.server();
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (Activity next = AppHost.nextActivity(15000); next != null; next = AppHost.nextActivity(5000)) {
            screen = next;
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        AppHost.waitFor(() -> false, 1000);
        for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        AppHost.screenshot(screen, "target/start-screen.png");
        System.out.println("screenshot: target/start-screen.png");
    }
}
