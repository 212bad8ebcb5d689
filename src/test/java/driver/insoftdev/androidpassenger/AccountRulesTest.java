/*
 * Robolectric tests that drive the passenger app's login, registration, password recovery, company
 * ID, car type, profile and referral screens through their refusal paths, against the local server
 * AppHost starts. Each test begins from the cold start AccountJobsTest defines, then uses that
 * class's helpers to open screens, fill and answer dialogs, press buttons and wait for toasts or
 * dialogs found by their text. Several tests change state that outlives a single screen: saved
 * credentials, Config.CSGeneric, cached car types, the car allow-list and a password held on the
 * server. Later assertions in the same test rely on the order of those steps.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;

import static driver.insoftdev.androidpassenger.AccountJobsTest.answer;
import static driver.insoftdev.androidpassenger.AccountJobsTest.assertNoOtherMap;
import static driver.insoftdev.androidpassenger.AccountJobsTest.dialogWith;
import static driver.insoftdev.androidpassenger.AccountJobsTest.fill;
import static driver.insoftdev.androidpassenger.AccountJobsTest.lastCode;
import static driver.insoftdev.androidpassenger.AccountJobsTest.logIn;
import static driver.insoftdev.androidpassenger.AccountJobsTest.loginScreen;
import static driver.insoftdev.androidpassenger.AccountJobsTest.newAccount;
import static driver.insoftdev.androidpassenger.AccountJobsTest.openFromMenu;
import static driver.insoftdev.androidpassenger.AccountJobsTest.press;
import static driver.insoftdev.androidpassenger.AccountJobsTest.sent;
import static driver.insoftdev.androidpassenger.AccountJobsTest.submit;
import static driver.insoftdev.androidpassenger.AccountJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules and error paths the account jobs rest on (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Builds an AccountJobsTest only to run its cold start, so both classes reset the same shared
     * app state before every test.
     */
    @Before
    public void coldStart() {
        new AccountJobsTest().coldStart();
    }

    @Test
    public void savedCredentialsThatNoLongerWorkShowLoginFailedThenTheLoginScreen() throws Exception {
        // Must come before any activity is built, because it switches the app to local testing,
        // points the outside hosts at the local server and binds ApplicationService.
        AppHost.server();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Saved after LoginActivity is set up and before LoadingActivity starts, so the launcher
        // finds these credentials and tries them on its own; the server refuses the old password.
        DefaultsManager.saveUser("tester@mail.example", "an-old-password");

        Robolectric.buildActivity(LoadingActivity.class).setup();
        Dialog failed = dialogWith("login failed");
        // assertSame shows that one dialog carries both the failure title and the server's reason.
        assertSame(failed, dialogWith("wrong email or password"));
        // No screen starts while the dialog is open; the login screen only follows the positive
        // button.
        assertNull(AppHost.nextActivity(500));
        press(failed, DialogInterface.BUTTON_POSITIVE);

        assertEquals(LoginActivity.class, AppHost.nextActivity(5000).getClass());
        assertFalse(AccountManager.getInstance().isLogged());
    }

    @Test
    public void loginFormErrorsAreShownAndTheFormStays() throws Exception {
        Activity login = loginScreen();

        submit(login, "tester@mail.example", "wrongpassword");
        press(dialogWith("wrong email or password"), DialogInterface.BUTTON_POSITIVE);
        // A refused login empties the password field but keeps the login screen.
        assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
        assertFalse(AccountManager.getInstance().isLogged());

        // An empty password and an address without a dot in its domain are refused with toasts,
        // and none of the three attempts leaves the login screen.
        submit(login, "tester@mail.example", "");
        waitForToast("all fields are required");
        submit(login, "tester@mail", "testpassword");
        waitForToast("email invalid");
        assertNull(AppHost.nextActivity(500));
    }

    @Test
    public void registrationRefusalsAndAnUnconfirmedAccount() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        Dialog form = dialogWith("register");
        fill(form, R.id.firstName, "Late Passenger");
        fill(form, R.id.phoneNumber, "+447700900444");
        fill(form, R.id.email, "tester@mail.example");
        fill(form, R.id.password, "secret12");
        // The retyped password differs by one character, so the form refuses it with a toast and
        // stays open.
        fill(form, R.id.retypePassword, "secret13");
        fill(form, R.id.referral, "REF1");
        form.findViewById(R.id.registerDriverGoButton).performClick();
        waitForToast("passwords did not match");
        assertTrue(form.isShowing());

        fill(form, R.id.retypePassword, "secret12");
        form.findViewById(R.id.registerDriverGoButton).performClick();
        // Once the passwords match, the request goes out, and the e-mail of the existing tester
        // account is refused.
        waitForToast("an account with this email address already exists");

        // A fresh registration dialog is opened, so the form is looked up again and every field
        // refilled, this time with an unused e-mail.
        login.findViewById(R.id.btn_register).performClick();
        form = dialogWith("register");
        fill(form, R.id.firstName, "Late Passenger");
        fill(form, R.id.phoneNumber, "+447700900444");
        fill(form, R.id.email, "late@mail.example");
        fill(form, R.id.password, "secret12");
        fill(form, R.id.retypePassword, "secret12");
        fill(form, R.id.referral, "REF1");
        form.findViewById(R.id.registerDriverGoButton).performClick();

        Dialog confirm = dialogWith("verification code");
        // A code the server refuses keeps the confirmation dialog open after its error is
        // dismissed.
        fill(confirm, R.id.inputField, "0000x");
        confirm.findViewById(R.id.button3).performClick();
        press(dialogWith("the confirmation code is not valid"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.isShowing());
        // The count taken before the click means the message at index sentBefore is the first one
        // sent after it, and it must be an SMS to the phone number typed into the form.
        final int sentBefore = AppHost.server().sentMessages().size();
        confirm.findViewById(R.id.button2).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.server().sentMessages().size() > sentBefore, 5000));
        assertTrue(AppHost.server().sentMessages().get(sentBefore).startsWith("sms to +447700900444"));
        confirm.findViewById(R.id.button1).performClick();

        // "Later": the account is logged in once, unconfirmed.
        assertEquals(MenuActivity.class, AppHost.nextActivity(20000).getClass());
        assertEquals("late@mail.example", AccountManager.getInstance().Client.email);
        assertEquals(Integer.valueOf(0), AccountManager.getInstance().Client.confirmed);
        assertNoOtherMap(1500);
    }

    @Test
    public void passwordRecoveryRefusalsAndACodeEnteredLater() throws Exception {
        // The account exists with a known password before the login screen opens, so recovery has
        // an address to find.
        newAccount("recover@mail.example", "secret12");
        Activity login = loginScreen();
        View forgot = login.findViewById(R.id.forgotPasswordLabel);

        forgot.performClick();
        // An unknown address gives one dialog holding both the failure and its reason.
        answer(dialogWith("enter your email address"), "nobody@mail.example");
        Dialog failed = dialogWith("no account uses this email address");
        assertSame(failed, dialogWith("recover password request failed"));
        press(failed, DialogInterface.BUTTON_POSITIVE);

        forgot.performClick();
        answer(dialogWith("enter your email address"), "recover@mail.example");
        press(dialogWith("a code has been sent"), DialogInterface.BUTTON_POSITIVE);
        // Cancelling code entry after a code was sent only shows a notice; the code stays valid
        // for the next visit.
        press(dialogWith("enter verification code"), DialogInterface.BUTTON_NEGATIVE);
        press(dialogWith("you canceled"), DialogInterface.BUTTON_POSITIVE);

        // The code requested before can be entered on the next visit; a wrong one is refused.
        forgot.performClick();
        // On a later visit the negative button skips requesting a new code and goes straight to
        // entering one.
        press(dialogWith("request verification code"), DialogInterface.BUTTON_NEGATIVE);
        answer(dialogWith("enter verification code"), "999999x");
        press(dialogWith("the reset code is not valid"), DialogInterface.BUTTON_POSITIVE);
        forgot.performClick();
        press(dialogWith("request verification code"), DialogInterface.BUTTON_NEGATIVE);
        // The code is taken from the reset e-mail the server recorded; the right code makes the
        // server e-mail a new password.
        answer(dialogWith("enter verification code"), lastCode("email to recover@mail.example: Your password reset code"));
        press(dialogWith("new password has been sent"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("email to recover@mail.example: Your new password is"));
    }

    @Test
    public void companyIdIsAskedForWhenMissingAndFixedOnBrandedBuilds() throws Exception {
        // In generic mode the company ID comes from stored defaults, which start empty here, so
        // logging in first asks for an ID.
        Config.CSGeneric = true;
        Activity login = loginScreen();
        assertEquals("", DefaultsManager.getDefaultCompanyID());
        submit(login, "tester@mail.example", "testpassword");
        waitForToast("please enter your company id");
        Dialog dialog = dialogWith("save");
        fill(dialog, R.id.apiID, "another-company");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The login is retried with the saved ID, and the server refuses it as an unknown company.
        login.findViewById(R.id.btn_login).performClick();
        assertSame(dialogWith("login failed"), dialogWith("unknown company"));

        // A branded build ignores the stored ID and hides the button.
        Config.CSGeneric = false;
        // The login screen is rebuilt after the flag changes so the new screen reads the new mode.
        login = loginScreen();
        assertEquals(View.GONE, login.findViewById(R.id.btn_server).getVisibility());
        assertEquals("2017suberkent", AppSettings.CSCompanyID);
    }

    @Test
    public void carTypesAreNotCachedFromAFailedRequestAndNoneServeWithoutAnAllowList() throws Exception {
        logIn(loginScreen(), "tester@mail.example", "testpassword");
        AccountManager account = AccountManager.getInstance();
        // Clearing the cache means any value seen after the refused request could only have come
        // from it; the null at the end shows a failed answer is not stored.
        account.carTypes = null;
        Client refused = new Client();
        refused.email = "tester@mail.example";
        refused.password = "wrongpassword";
        assertTrue(carTypes(refused).startsWith("Get car types failed"));
        assertNull(account.carTypes);

        // With no allow-list, even the logged-in client's request reports every car type as
        // disabled.
        AppSettings.getInstance().CSAllowedCarTypes = null;
        assertEquals("All cars disabled", carTypes(account.Client));
    }

    @Test
    public void aTintedPanelKeepsItsBaseColour() throws Exception {
        AppHost.server();
        View panel = new View(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Red is the base colour and blue the tint; the GradientDrawable background must still
        // report red as its fill colour.
        ColorManager.setViewColor(panel, Color.RED, Color.BLUE, PorterDuff.Mode.MULTIPLY);
        assertEquals(Color.RED, ((GradientDrawable) panel.getBackground()).getColor().getDefaultColor());
    }

    /**
     * Returns the error text the callback reports and ignores the list.
     */
    private static String carTypes(Client client) {
        // A one-element array lets the lambda store its result.
        String[] result = {null};
        AccountManager.getInstance().getCarTypes(client, (error, list) -> result[0] = error);
        // The wait ends only on a non-null error, so a call that reports success with a null error
        // would time out and fail this assertion.
        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        return result[0];
    }

    @Test
    public void profileChangesNeedTheCurrentPasswordAndValidValues() throws Exception {
        newAccount("careful@mail.example", "secret12");
        FragmentActivity menu = (FragmentActivity) logIn(loginScreen(), "careful@mail.example", "secret12");

        View profile = openFromMenu(menu, R.string.my_profile, "myProfileDialog");
        ((EditText) profile.findViewById(R.id.profile_field_name)).setText("Someone Else");
        // Every save or password change first asks for the current password, and a wrong one stops
        // it.
        profile.findViewById(R.id.profile_button_save).performClick();
        answer(dialogWith("enter your password"), "not-my-password");
        press(dialogWith("invalid password"), DialogInterface.BUTTON_POSITIVE);

        ((EditText) profile.findViewById(R.id.profile_field_new_password)).setText("short");
        ((EditText) profile.findViewById(R.id.profile_field_retype_new_password)).setText("short");
        // "short" has five characters and is refused as too short after the right current
        // password.
        profile.findViewById(R.id.profile_button_change_password).performClick();
        answer(dialogWith("enter your password"), "secret12");
        press(dialogWith("password too short"), DialogInterface.BUTTON_POSITIVE);

        ((EditText) profile.findViewById(R.id.profile_field_new_password)).setText("longenough");
        // The retype field still holds "short", so "longenough" fails the match check.
        profile.findViewById(R.id.profile_button_change_password).performClick();
        answer(dialogWith("enter your password"), "secret12");
        press(dialogWith("passwords do not match"), DialogInterface.BUTTON_POSITIVE);

        // The server refuses an e-mail address another account uses: nothing changes here either.
        ((EditText) profile.findViewById(R.id.profile_field_email)).setText("tester@mail.example");
        // The server refuses an e-mail address the tester account already uses.
        profile.findViewById(R.id.profile_button_save).performClick();
        answer(dialogWith("enter your password"), "secret12");
        press(dialogWith("another account uses tester@mail.example"), DialogInterface.BUTTON_POSITIVE);

        // After all four refusals, the client kept in AccountManager still has the name newAccount
        // gave it and its original e-mail and password.
        assertEquals("Other Passenger", AccountManager.getInstance().Client.name);
        assertEquals("careful@mail.example", AccountManager.getInstance().Client.email);
        assertEquals("secret12", AccountManager.getInstance().Client.password);
    }

    @Test
    public void theServerChecksTheProfilePassword() throws Exception {
        FragmentActivity menu = (FragmentActivity) logIn(loginScreen(), "tester@mail.example", "testpassword");
        // Another device of the passenger's changes the password: the one this phone logged in with no longer holds.
        HistoryJobsTest.call("PUT", "client/1", "{\"Client\":{\"password\":\"changedpass\"}}");
        // The finally block puts the password back so later tests that log in as the tester still
        // work, even if an assertion here fails.
        try {
            View profile = openFromMenu(menu, R.string.my_profile, "myProfileDialog");
            profile.findViewById(R.id.profile_button_save).performClick();
            // This is the password the phone logged in with, so the refusal can only come from the
            // server's check against the changed password.
            answer(dialogWith("enter your password"), "testpassword");
            press(dialogWith("invalid password"), DialogInterface.BUTTON_POSITIVE);
        } finally {
            HistoryJobsTest.call("PUT", "client/1", "{\"Client\":{\"password\":\"testpassword\"}}", "changedpass");
        }
    }

    @Test
    public void referralInviteNeedsAValidEmail() throws Exception {
        FragmentActivity menu = (FragmentActivity) logIn(loginScreen(), "tester@mail.example", "testpassword");
        // The result is not asserted, so a timeout here lets the test go on.
        AppHost.waitFor(() -> SNotificationManager.getInstance().notificationsTemplates != null, 10000);

        openFromMenu(menu, R.string.referral, "referralDialog").findViewById(R.id.inviteButton).performClick();
        // An address with no @ is refused with a toast, and no referral invitation e-mail is sent.
        answer(dialogWith("invite a friend"), "friend-at-mail");

        waitForToast("email invalid");
        assertFalse(sent("email referral_invite"));
    }
}
