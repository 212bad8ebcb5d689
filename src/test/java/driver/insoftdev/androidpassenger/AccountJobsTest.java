/*
 * End-to-end Robolectric tests of the passenger app's account jobs: a cold start with saved
 * credentials, login, registration confirmed by a text code, password reset by email, entering a
 * company ID, profile edits, a referral invite and logout. Each test starts from a reset
 * AccountManager, launches the app through LoadingActivity, and then acts only through views,
 * dialogs, toasts and the popup menu, polling with AppHost instead of sleeping. The server's side
 * is read through its list of sent messages, which supply codes and passwords, and reached
 * directly by HTTP posts that create accounts or check credentials without the app. The tests
 * share only AccountManager, DefaultsManager and whatever server AppHost.server() returns.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The account jobs of issue 5, each driven through the screens and dialogs as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Clears the singleton state that earlier tests leave behind. Config.CSGeneric goes back to
     * false because the company ID test sets it to true to make the server button visible.
     */
    @Before
    public void coldStart() {
        // Each test is a fresh start of the app process: no one is logged in yet.
        AccountManager.getInstance().Client = null;
        AccountManager.getInstance().carTypes = null;
        Config.CSGeneric = false;
    }

    @Test
    public void startWithSavedCredentialsLogsInAndOpensTheMap() throws Exception {
        // Called first, before any activity is built, so the app has a server to talk to when it
        // starts.
        AppHost.server();
        // Built before saveUser, because DefaultsManager silently drops writes while AppSettings
        // has no default context.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Saved as a successful login saves them.
        DefaultsManager.saveUser("tester@mail.example", "testpassword");

        // With the credentials saved, starting from the launcher is expected to skip the login
        // screen.
        Robolectric.buildActivity(LoadingActivity.class).setup();

        // nextActivity waits up to 20 s for the next activity the app starts. Only MenuActivity
        // passes, and the client must already be filled in by then.
        assertEquals(MenuActivity.class, AppHost.nextActivity(20000).getClass());
        assertEquals("tester@mail.example", AccountManager.getInstance().Client.email);
    }

    @Test
    public void logInLoadsTheAccountAndOpensTheMap() throws Exception {
        // logIn types the credentials, presses login and returns whatever activity the app opens
        // next.
        Activity menu = logIn(loginScreen(), "tester@mail.example", "testpassword");

        assertEquals(MenuActivity.class, menu.getClass());
        assertEquals("1", AccountManager.getInstance().Client.id_client);
        // The server's test account offers three car types, and a successful login must have
        // loaded all of them.
        assertEquals(3, AccountManager.getInstance().carTypes.size());
        // A successful login stores the username, and this is what the saved-credentials test
        // depends on.
        assertEquals("tester@mail.example", DefaultsManager.getClientUsername());
    }

    @Test
    public void registerConfirmByTextMessageThenLogIn() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        // dialogWith lowercases only the dialog's texts, so the words passed to it must already be
        // lowercase.
        Dialog form = dialogWith("register");
        fill(form, R.id.firstName, "New Passenger");
        fill(form, R.id.phoneNumber, "+447700900222");
        fill(form, R.id.email, "new@mail.example");
        fill(form, R.id.password, "secret12");
        fill(form, R.id.retypePassword, "secret12");
        fill(form, R.id.referral, "REF1");
        // The confirmation dialog is expected to appear only after the server has accepted the
        // form.
        form.findViewById(R.id.registerDriverGoButton).performClick();

        Dialog confirm = dialogWith("verification code");
        // Takes the code from the last text message sent to the registered number, as a user would
        // read it from the phone.
        fill(confirm, R.id.inputField, lastCode("sms to +447700900222"));
        confirm.findViewById(R.id.button3).performClick();

        assertEquals(MenuActivity.class, AppHost.nextActivity(20000).getClass());
        assertEquals("new@mail.example", AccountManager.getInstance().Client.email);
        // The account counts as confirmed, with confirmed equal to 1, only after the code is
        // accepted.
        assertEquals(Integer.valueOf(1), AccountManager.getInstance().Client.confirmed);
        assertTrue(sent("email new_client to {\"new@mail.example\""));
        // Any second MenuActivity started within 1.5 s fails the test, for example one caused by
        // the registration finishing twice.
        assertNoOtherMap(1500);
    }

    @Test
    public void forgottenPasswordIsReplacedByACodeSentByEmail() throws Exception {
        // Uses a separate account so that the new password it receives does not break the shared
        // test account.
        newAccount("forgot@mail.example", "secret12");
        Activity login = loginScreen();
        login.findViewById(R.id.forgotPasswordLabel).performClick();
        answer(dialogWith("enter your email address"), "forgot@mail.example");
        press(dialogWith("a code has been sent"), DialogInterface.BUTTON_POSITIVE);
        // The reset code is the trailing number of the last email with that subject line.
        answer(dialogWith("enter verification code"), lastCode("email to forgot@mail.example: Your password reset code"));
        press(dialogWith("new password has been sent"), DialogInterface.BUTTON_POSITIVE);

        // The reset flow emails the new password. The pattern takes the first run of non-space
        // characters after the phrase.
        Matcher password = Pattern.compile("Your new password is (\\S+)").matcher(lastSent("email to forgot@mail.example"));
        assertTrue(password.find());
        assertEquals(MenuActivity.class, logIn(loginScreen(), "forgot@mail.example", password.group(1)).getClass());
    }

    @Test
    public void companyIdEnteredInTheServerDialogIsUsedToLogIn() throws Exception {
        // A generic build lets the user pick the company, and shows the server button only in that
        // mode.
        Config.CSGeneric = true;
        Activity login = loginScreen();
        type(login, R.id.edt_username, "tester@mail.example");
        View serverButton = login.findViewById(R.id.btn_server);
        assertEquals(View.VISIBLE, serverButton.getVisibility());

        serverButton.performClick();
        Dialog dialog = dialogWith("save");
        // Fills the company ID field before saving, and the save stores the value in
        // DefaultsManager.
        fill(dialog, R.id.apiID, "2017suberkent");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("2017suberkent", DefaultsManager.getDefaultCompanyID());
        assertEquals(MenuActivity.class, logIn(login, "tester@mail.example", "testpassword").getClass());
    }

    @Test
    public void myProfileEditsDetailsAndChangesThePassword() throws Exception {
        newAccount("profile@mail.example", "secret12");
        // The cast is needed because openFromMenu finds the dialog fragments through the support
        // fragment manager.
        FragmentActivity menu = (FragmentActivity) logIn(loginScreen(), "profile@mail.example", "secret12");

        View profile = openFromMenu(menu, R.string.my_profile, "myProfileDialog");
        ((EditText) profile.findViewById(R.id.profile_field_name)).setText("Renamed Passenger");
        ((EditText) profile.findViewById(R.id.profile_field_email)).setText("renamed@mail.example");
        profile.findViewById(R.id.profile_button_save).performClick();
        // Saving profile changes first asks for the current password.
        answer(dialogWith("enter your password"), "secret12");
        // waitForToast forgets the toasts it has seen, so the second wait below cannot match this
        // toast.
        waitForToast("changes successfully made");
        assertEquals("Renamed Passenger", AccountManager.getInstance().Client.name);

        // The dialog is opened again because the first save may have closed it.
        profile = openFromMenu(menu, R.string.my_profile, "myProfileDialog");
        ((EditText) profile.findViewById(R.id.profile_field_new_password)).setText("newsecret");
        ((EditText) profile.findViewById(R.id.profile_field_retype_new_password)).setText("newsecret");
        profile.findViewById(R.id.profile_button_change_password).performClick();
        answer(dialogWith("enter your password"), "secret12");
        waitForToast("changes successfully made");

        // Posting to login directly with the new email and new password proves that both changes
        // reached the server, not only the local client.
        assertEquals(200, post("login", "renamed@mail.example", "newsecret", "{}"));
    }

    @Test
    public void referralInviteGoesOutByEmail() throws Exception {
        FragmentActivity menu = (FragmentActivity) logIn(loginScreen(), "tester@mail.example", "testpassword");
        // The test waits until SNotificationManager has loaded its notification templates before
        // it opens the referral dialog.
        AppHost.waitFor(() -> SNotificationManager.getInstance().notificationsTemplates != null, 10000);

        View referral = openFromMenu(menu, R.string.referral, "referralDialog");
        // The referral dialog must show the account's referral code among its visible texts.
        assertTrue(AppHost.visibleTexts(referral).contains("REF1"));
        referral.findViewById(R.id.inviteButton).performClick();
        answer(dialogWith("invite a friend"), "friend@mail.example");

        // The invite is sent asynchronously, so the outbox is polled for up to 10 s.
        assertTrue(AppHost.waitFor(() -> sent("email referral_invite to {\"friend@mail.example\""), 10000));
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        Activity menu = logIn(loginScreen(), "tester@mail.example", "testpassword");

        pickFromMenu(menu, R.string.logout);

        assertEquals(LoginActivity.class, AppHost.nextActivity(5000).getClass());
        // Logging out must clear the login state as well as change screens.
        assertFalse(AccountManager.getInstance().isLogged());
    }

    // ---- helpers: the user's hands ----------------------------------------------------------------------------

    /** Starts the app from its launcher with no saved login; returns the login screen. */
    static Activity loginScreen() throws Exception {
        AppHost.server();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // With no saved login, the loading screen is expected to move on to LoginActivity within
        // 15 s.
        Activity login = AppHost.nextActivity(15000);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** Types the credentials on the login screen and presses the login button; returns the next screen. */
    static Activity logIn(Activity login, String email, String password) {
        submit(login, email, password);
        return AppHost.nextActivity(20000);
    }

    static void submit(Activity login, String email, String password) {
        type(login, R.id.edt_username, email);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Taps a field of the screen (it takes the focus, which the app's keyboard handling reads) and types. */
    static void type(Activity activity, int id, String text) {
        // Focus is set first because the app's keyboard handling reads the focused view, not just
        // the text.
        Shadows.shadowOf(activity).setCurrentFocus(activity.findViewById(id));
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the main menu with the map screen's menu button and picks the item with that title. */
    static void pickFromMenu(Activity menu, int title) {
        ((MenuActivity) menu).menuButtons.get(0).performClick();
        // The menu opens as the application's latest popup window, and its list is searched for
        // anywhere inside the content view.
        ListView list = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Items are matched by their toString against the capitalized localized title, so the
        // title is looked up the same way the menu builds it.
        String wanted = LocalizationManager.getLocalizedStringCapitalized(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(wanted)) {
                // Clicks the item with its own adapter view, using the position as both the
                // position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The condition never holds, so this waits out the full 50 ms and lets the click's
                // work run.
                AppHost.waitFor(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no menu item " + wanted);
    }

    /** Picks a menu item that shows a dialog fragment; returns the fragment's view. */
    static View openFromMenu(final FragmentActivity menu, int title, final String tag) {
        pickFromMenu(menu, title);
        // One-element array so the lambda can hand the fragment back to this method.
        final DialogFragment[] shown = new DialogFragment[1];
        assertTrue(AppHost.waitFor(() -> {
            shown[0] = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment whose view is still null has not been laid out yet, so the search keeps
            // polling.
            return shown[0] != null && shown[0].getView() != null;
        }, 5000));
        return shown[0].getView();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a showing dialog whose texts contain the words (any case). */
    static Dialog dialogWith(final String words) {
        final Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Newest dialog first, so when two dialogs share words the latest one showing wins.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog d = dialogs.get(i);
                // Joins all visible texts with "|" so the words may match across neighbouring
                // labels.
                if (d.isShowing() && String.join("|", AppHost.visibleTexts(d.getWindow().getDecorView())).toLowerCase().contains(words)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        }, 15000);
        assertNotNull("no dialog with \"" + words + "\"", found[0]);
        return found[0];
    }

    static void fill(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Types the values into the dialog's fields in order and presses its positive button. */
    static void answer(Dialog dialog, String... values) {
        // Fields are collected depth-first in layout order, and the values fill the first fields
        // in that order. More values than fields throws an index error.
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        AppHost.waitFor(() -> false, 50);
    }

    /** Waits for a toast whose texts contain the words (any case); the toasts seen so far are then forgotten. */
    static void waitForToast(final String words) {
        assertTrue("no toast \"" + words + "\"", AppHost.waitFor(() -> {
            for (Toast toast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                // A toast with a custom view is read from its view. Otherwise the text of the
                // latest toast is used instead.
                String text = toast.getView() != null ? String.join("|", AppHost.visibleTexts(toast.getView()))
                        : ShadowToast.getTextOfLatestToast();
                if (text.toLowerCase().contains(words)) {
                    return true;
                }
            }
            return false;
        }, 15000));
        // Clears the toasts seen so far so that a later wait for the same words needs a new toast.
        ShadowToast.reset();
    }

    /** Asserts that the app opens no second map screen meanwhile (a job that finished twice would). */
    static void assertNoOtherMap(long millis) {
        AppHost.waitFor(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The assertion runs on every poll, so the first MenuActivity start seen fails the
            // test at once. getNextStartedActivity removes each intent as it reads it.
            assertTrue(next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(MenuActivity.class.getName()));
            // Never done, so the check keeps running for the whole period.
            return false;
        }, millis);
    }

    // ---- helpers: the other side of the stand-in server (its outbox, and accounts made without the app) ------

    static boolean sent(String start) {
        return lastSent(start) != null;
    }

    static String lastSent(String start) {
        // Keeps the last match, so a newer message overrides an older one. The result is null when
        // no message starts that way.
        String last = null;
        for (String message : serverMessages()) {
            if (message.startsWith(start)) {
                last = message;
            }
        }
        return last;
    }

    private static List<String> serverMessages() {
        try {
            return AppHost.server().sentMessages();
        } catch (Exception e) {
            // Wrapped unchecked so the helper can be called inside the lambdas passed to waitFor.
            throw new RuntimeException(e);
        }
    }

    /** The digits at the end of the last message that starts so: the code the user reads on the phone. */
    static String lastCode(String start) {
        // Takes the digits at the very end of the message. For example, "sms to +447700900222 code
        // 4821" yields "4821".
        Matcher code = Pattern.compile("(\\d+)$").matcher(lastSent(start));
        assertTrue(code.find());
        return code.group(1);
    }

    /** Creates an account as another device would, so a test can change it without touching the others. */
    static void newAccount(String email, String password) throws Exception {
        // Posts to the client endpoint with empty credentials, and the new account details go in
        // the JSON body.
        assertEquals(200, post("client", "", "", "{\"Client\":{\"name\":\"Other Passenger\",\"mobile_number\":\"+447700900333\","
                + "\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}"));
    }

    static int post(String path, String email, String password, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "v1/client/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The Basic credential is email:password, then the separator @|@ and the company ID used
        // elsewhere in these tests, encoded in Base64.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (email + ":" + password + "@|@2017suberkent").getBytes(StandardCharsets.UTF_8)));
        // The stream is closed by try-with-resources before the response code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only the status code is returned, so a rejected login comes back as a code rather than
        // an exception.
        return c.getResponseCode();
    }
}
