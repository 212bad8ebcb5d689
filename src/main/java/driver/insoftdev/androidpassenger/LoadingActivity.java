/*
 * Startup screen that initialises app-wide settings, shows a loading dialog and background image,
 * then routes the user. A session that is already logged in goes straight to MenuActivity. Stored
 * credentials trigger an automatic login that leads to MenuActivity on success and to
 * LoginActivity on failure. Otherwise global settings load and LoginActivity opens. Each route
 * ends in startActivity plus finish, so this screen drops out of the back stack. Before onCreate
 * returns it also applies the saved language preference, and onResume and onPause keep the
 * AppSettings foreground flags current.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.Map;

public class LoadingActivity extends Activity {

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, ahead of the localized dialog text, the background lookup and the credential
        // reads that follow.
        AppSettings.initSettings(this);
        AppSettings.setDefaultActivity(this);
        WakeLockManager.getInstance().initComponents();


        setContentView(R.layout.loading_layout);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
        // showLoginActivity, showMainActivity and the active-session branch below dismiss this
        // dialog.
        progressDialog.show();


        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final ImageView background = (ImageView) findViewById(R.id.backgroundImageView);

        // The image arrives through a callback. A null result leaves the layout's own background
        // in place.
        AppSettings.getAppBackgroundImage(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                if (object != null) {
                    background.setImageBitmap((Bitmap) object);
                }
            }
        });


        String username = DefaultsManager.getClientUsername();
        String password = DefaultsManager.getClientPassword();


        // An existing session skips login entirely. The dialog is dismissed here directly because
        // this path does not go through showMainActivity.
        if (AccountManager.getInstance() != null && AccountManager.getInstance().isLogged()) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            progressDialog.dismiss();
            finish();
        } else if (username != null && password != null && !username.equals("") && !password.equals("")) {

            // Reached only when both stored credentials are non-null and non-empty. The login
            // result chooses between the menu and the login screen; the login screen opens only
            // after the user acknowledges the error message.
            AccountManager.getInstance().login(username, password, new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    // Success is signalled by the error string equalling SQError.NoErr, not by a
                    // null error.
                    if (errorString.equals(SQError.NoErr)) {
                        LoadingActivity.this.showMainActivity();                                                }
                    else {

                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed), errorString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), new SQResult() {
                            @Override
                            public void onComplete() {

                                LoadingActivity.this.showLoginActivity();
                            }
                        });
                    }
                }
            });
        } else {
            // With no session and no usable stored credentials, global settings are loaded first.
            // The login screen then opens whatever the outcome, since errorString is not checked.
            AppSettings.getInstance().initGlobalSettings(new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    LoadingActivity.this.showLoginActivity();
                }
            });
        }


        String prefLanguage = DefaultsManager.readStringFromFile("CSAppLanguage");

        // A missing, empty or system-default preference is normalised by storing the
        // system-default marker. Any other value switches the locale to that language.
        if (prefLanguage == null || prefLanguage.equals("") || prefLanguage.equals(DefaultsManager.CSLanguageSysDefault)) {
            DefaultsManager.writeStringToFile(DefaultsManager.CSLanguageSysDefault, "CSAppLanguage");
        } else {
            DefaultsManager.changeLocale(prefLanguage);
        }

    }

    /**
     * Shared exit for the asynchronous routes. It dismisses the dialog before finish so the dialog
     * is not left showing on a finished activity.
     */
    private void showLoginActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Same exit as showLoginActivity but targets MenuActivity. CLEAR_TOP removes any activities
     * above an existing MenuActivity in the task.
     */
    private void showMainActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as running and in the foreground each time this screen resumes.
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Flags the app as backgrounded whenever this screen pauses, which pairs with the reset in
        // onResume.
        AppSettings.appInBackground = true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds no handling of its own, so the configuration change is left to the Activity
        // superclass.
        super.onConfigurationChanged(newConfig);


    }
}
