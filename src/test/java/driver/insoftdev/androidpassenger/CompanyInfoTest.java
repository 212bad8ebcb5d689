/*
 * Checks the contact and terms entries of the main menu. The contact dialog shows the company's
 * details and loads its logo from a URL, and the terms dialog loads the server's page into a
 * WebView. The test reuses HistoryJobsTest's menu and waiting helpers and its cleanup.
 */
package driver.insoftdev.androidpassenger;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.managers.AppSettings;

import static driver.insoftdev.androidpassenger.AppHost.find;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.menu;
import static driver.insoftdev.androidpassenger.HistoryJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompanyInfoTest {

    @After
    public void logOut() throws Exception {
        // Reuses HistoryJobsTest's cleanup, which dismisses dialogs, resets the server's paid flag
        // and logs out.
        new HistoryJobsTest().logOut();
    }

    @Test
    public void contactShowsTheCompanysDetailsAndLogo() throws Exception {
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        // Writes a 3x2 PNG to a temporary file, so the loaded logo can be recognised by its width
        // of 3.
        File logoFile = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", logoFile);
        AppSettings.getInstance().CSCompanyLogoURL = logoFile.toURI().toString().replace("file:/", "file:///");
        menu(menu, R.string.contact);
        DialogFragment contact = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("contactDialog");
        List<String> texts = AppHost.visibleTexts(contact.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Stand-in Cabs", "1 Example Street, London",
                "+44 20 0000 0001 \\ +44 20 0000 0002 \\ +44 20 0000 0003", "office@cabs.example", "http://cabs.example")));
        ImageView logo = contact.getView().findViewById(R.id.logoImageView);
        // The logo loads asynchronously, so the check polls until the drawable's bitmap is 3
        // pixels wide.
        waitUntil("the company's logo", () -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 3);
    }

    @Test
    public void termsAndConditionsShowTheServersPage() throws Exception {
        MenuActivity menu = (MenuActivity) AppHost.loginAsTester();
        menu(menu, R.string.terms_and_conditions);
        // The terms fragment may not exist right after the click, so it is awaited by its tag.
        waitUntil("the terms", () -> menu.getSupportFragmentManager().findFragmentByTag("simpleWebViewDialog") != null);
        SimpleWebViewDialogFragment terms = (SimpleWebViewDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("simpleWebViewDialog");
        WebView web = find(terms.getView(), WebView.class);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h2>Terms and conditions</h2><p>Stand-in Cabs carries passengers"));
        // The page is loaded with the server's base URL, so relative links in it resolve against
        // the server.
        assertEquals(AppHost.server().baseUrl(), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }
}
