/*
 * Runs the passenger login screen. onCreate builds the form, colours and sizes it, fills in saved
 * or test credentials, and routes taps to login, registration, password reset and the company-ID
 * dialog. Login and registration both need a saved company ID, and without one they open the
 * company-ID dialog instead. A successful registration ends in the same startLoginRequest that
 * login uses, which calls AccountManager and, on success, replaces this activity with
 * MenuActivity. The shared progressDialog field is shown and dismissed around each server call,
 * and the AppSettings flags record whether the app is in the foreground.
 */
package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.fragments.ConfirmAccountDialog;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.managers.commander.RegisterClientDialog;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import io.card.payment.CreditCard;

import java.util.Map;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {
    private EditText emailEditText, passwordEditText;
    private Button loginButton, serverButton, debugButton, toggleServerButton;
    private Button registerButton;
    private TextView versionTextView;
    private ProgressDialog progressDialog;

    private ImageView companyLogoImageView;
    private TextView forgotPasswordTextView;
    private static final String REGEX_EMAIL = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$";
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern
            .compile(REGEX_EMAIL, Pattern.CASE_INSENSITIVE);

    /**
     * Overrides
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);
        // Both AppSettings calls run before initUIElements, which reads images, colours, strings
        // and saved values through the managers.
        AppSettings.initSettings(this);
        AppSettings.setDefaultActivity(this);
        initUIElements();
        // Keeps the keyboard closed on open, even though the fields may already hold saved
        // credentials.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These are shared AppSettings flags. onResume clears the background flag and marks the
        // app running. onPause sets only the background flag and leaves appIsRunning true.
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.appInBackground = true;
    }

    /**
     * Initialising UI elements
     */

    private void initUIElements() {
        // The dialog is created up front so the forgot-password and registration handlers can show
        // it. startLoginRequest later swaps in a dialog of its own.
        progressDialog = new ProgressDialog(this);
        emailEditText = (EditText) findViewById(R.id.edt_username);
        passwordEditText = (EditText) findViewById(R.id.edt_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        serverButton = (Button) findViewById(R.id.btn_server);
        debugButton = (Button) findViewById(R.id.debugButton);
        toggleServerButton = (Button) findViewById(R.id.toggleServer);
        registerButton = (Button) findViewById(R.id.btn_register);
        companyLogoImageView = (ImageView) findViewById(R.id.image_view_logo);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginUser();
            }
        });

        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServerDialog();
            }
        });

        toggleServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleServer();
            }
        });

        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser();
            }
        });

        // Any editor action on the password field, such as the keyboard's done key, submits the
        // form. Returning true consumes the action.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                loginUser();
                return true;
            }
        });

        versionTextView = (TextView) findViewById(R.id.version_label);

        forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordLabel);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestNewPassword takes nothing from the form. Only a failure produces a
                // message; on success the progress dialog simply closes.
                progressDialog.show();
                AccountManager.getInstance().requestNewPassword(new StringCallback() {
                    @Override
                    public void onComplete(String errorString) {
                        progressDialog.dismiss();
                        if (!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.failed), errorString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                        }
                    }
                });
            }
        });

        final ImageView background = (ImageView) findViewById(R.id.backgroundImageView);
        // The background loads through a callback. A null result leaves whatever image the layout
        // already shows.
        AppSettings.getAppBackgroundImage(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String error) {
                if (object != null)
                    background.setImageBitmap((Bitmap) object);
            }
        });

        // The listener sets the bitmap on this activity's own logo view.
        AppSettings.getInstance().getCompanyLogo(new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null)
                    companyLogoImageView.setImageBitmap(loadedImage);
            }
        });

        // Runs only after every view is looked up, because it colours the buttons, the version
        // label and the forgot-password label.
        updateUIColors();

        try {
            // A versionName of "2.1" with versionCode 14 shows "v2.1 (14)". If the lookup throws,
            // the label is left empty.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText("v" + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
            versionTextView.setText("");
        }

        // Sizes the form here and again on every configuration change.
        updateLoginForm();

        // Saved credentials are loaded first, so the local-testing branch below overwrites them
        // with test values.
        loadSavedUsername();
        // The company-ID button is shown only in the generic build.
        if (!Config.CSGeneric) {
            serverButton.setVisibility(View.GONE);
        }
        // In local testing the form is prefilled and the debug and server-toggle buttons stay
        // visible. Otherwise both buttons are hidden.
        if (Config.CSLocalTesting) {
            emailEditText.setText("tester@mail.example");
            passwordEditText.setText("testpassword");
        } else {
            debugButton.setVisibility(View.GONE);
            toggleServerButton.setVisibility(View.GONE);
        }

        // Tapping the background closes the keyboard for whichever view has focus.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        });

        // The forgot-password label is shown in lower case, while the button labels use sentence
        // capitalisation.
        forgotPasswordTextView.setText(LocalizationManager.getLocalizedString(R.string.forgot_password).toLowerCase());
        loginButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ui_login));
        registerButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.register));
    }

    private void toggleServer() {
        // Switching is left to AppSettings. The button that calls this is visible only in local
        // testing.
        AppSettings.toggleAPI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLoginForm();
    }

    public void loadSavedUsername() {
        // Fills both fields from the values stored in DefaultsManager.
        emailEditText.setText(DefaultsManager.getClientUsername());
        passwordEditText.setText(DefaultsManager.getClientPassword());
    }

    /*
     * Updating UI elements
     */

    public void updateLoginForm() {
        View loginForm = findViewById(R.id.main_login_container);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The form is at most 400 pixels wide, capped at the screen width. A 360-pixel-wide screen
        // gives 360, and a 1080-pixel-wide screen keeps 400. Both values then go through
        // Utilities.getPixelsFromDP.
        int formWidth = 400;
        formWidth = formWidth > width ? width : formWidth;

        // The height fills the parent, each side gets a 5dp margin, and the form is centred in the
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(formWidth), LinearLayout.LayoutParams.FILL_PARENT);
        int margin = Utilities.getPixelsFromDP(5);
        params.bottomMargin = margin;
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        loginForm.setLayoutParams(params);
    }

    /*
     * Click Listeners
     */
    private void loginUser() {
        // validateForm returns null when the form is valid, or else a localized message that is
        // shown as a toast.
        String formError = validateForm();
        if (formError == null) {
            // With no company ID stored, the user is sent to the company-ID dialog instead of
            // logging in.
            if (DefaultsManager.getDefaultCompanyID().equals("")) {
                GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_company_id_notice));
                showServerDialog();
            } else {
                progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait));
                // The credentials are sent exactly as typed, with no trimming.
                startLoginRequest(emailEditText.getText().toString(), passwordEditText.getText().toString());
            }
        } else {
            Toast.makeText(this, formError, Toast.LENGTH_LONG).show();
        }
    }

    private void registerUser() {
        // Registration needs a company ID too, and the check works the same way as in loginUser.
        if (DefaultsManager.getDefaultCompanyID().equals("")) {
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_company_id_notice));
            showServerDialog();
        } else {
            progressDialog.show();
            // Global settings are fetched before the registration dialog opens. On failure only a
            // warning is shown and no dialog appears.
            AppSettings.getInstance().initGlobalSettings(new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap) {
                    progressDialog.dismiss();
                    if (errorString.equals(SQError.NoErr)) {
                        // The three buttons are disabled while the registration dialog is open, so
                        // no second flow can start. The callback enables them again on every
                        // outcome.
                        registerButton.setEnabled(false);
                        loginButton.setEnabled(false);
                        serverButton.setEnabled(false);

                        RegisterClientDialog registerClientDialog = new RegisterClientDialog();
                        registerClientDialog.display(LoginActivity.this, new RegisterClientDialog.RegisterClientCallback() {
                            @Override
                            public void onComplete(final Client registeredClient, String errorString, boolean didCancel) {
                                registerButton.setEnabled(true);
                                loginButton.setEnabled(true);
                                serverButton.setEnabled(true);

                                // A cancelled registration shows nothing. Otherwise an error is
                                // shown as a warning, or the confirmation dialog opens.
                                if (!didCancel) {
                                    if (!errorString.equals(SQError.NoErr)) {
                                        GlobalNotifier.displayWarningMessage(errorString);
                                    } else {
                                        ConfirmAccountDialog confirmDialog = new ConfirmAccountDialog();
                                        // Login with the new client's email and password starts
                                        // when the confirmation dialog ends, whatever the value of
                                        // wasConfirmed.
                                        confirmDialog.show(registeredClient, new ConfirmAccountDialog.ConfirmCallback() {
                                            @Override
                                            public void onComplete(boolean wasConfirmed) {
                                                startLoginRequest(registeredClient.email, registeredClient.password);
                                            }
                                        }, LoginActivity.this);
                                    }
                                }
                            }
                        });
                    } else {
                        GlobalNotifier.displayWarningMessage(errorString);
                    }
                }
            });

        }
    }

    /**
     * Starting login request
     */


    private void startLoginRequest(String email, String password) {
        // A new progress dialog replaces the field, so the callback below dismisses this one.
        progressDialog = ProgressDialog.show(this, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait), true);
        AccountManager.getInstance().login(email, password, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                if (errorString.equals(SQError.NoErr)) {
                    // CLEAR_TOP and NEW_TASK, together with finish(), remove the login screen, so
                    // Back does not return to it.
                    Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed), errorString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                    // After a failed login only the password is cleared, and the email stays for
                    // another try.
                    passwordEditText.setText("");
                }
                progressDialog.dismiss();
            }
        });
    }

    /*
     * Validation
     */

    private String validateForm() {
        // Empty fields are checked before the email format. An empty password gives the all-fields
        // message even when the email is badly formed.
        if (emailEditText.getText().toString().length() != 0 && passwordEditText.getText().toString().length() != 0) {
            if (!VALID_EMAIL_ADDRESS_REGEX.matcher(emailEditText.getText().toString()).find()) {
                return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email_invalid);
            } else
                return null;
        } else
            return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_fields_are_required);
    }

    /*
     * Server dialog
     */
    private void showServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // dialog_layout holds the apiID field, which is prefilled with the stored company ID.
        final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_layout,
                null);
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        EditText editTextApiId = (EditText) dialogView
                .findViewById(R.id.apiID);
        editTextApiId.setText(DefaultsManager.getDefaultCompanyID());
        builder.setView(dialogView)
                .setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText editTextApiId = (EditText) ((Dialog) dialog)
                                        .findViewById(R.id.apiID);
                                String companyID = editTextApiId.getText().toString();
                                AppSettings.getInstance();
                                //handle change of company ID
                                AppSettings.CSCompanyID = companyID;
                                // The ID is set both on the runtime AppSettings.CSCompanyID and in
                                // DefaultsManager, which is the store that loginUser and
                                // registerUser check.
                                DefaultsManager.setDefaultCompanyID(companyID);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                )
                .setNegativeButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves the stored company ID unchanged.
                        dialog.cancel();
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateUIColors() {
        // The root is the first child of the content frame, the top view of login_layout.
        View root = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        root.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));

        ColorManager.setColorForButton(loginButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(registerButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(serverButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(debugButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(toggleServerButton, ColorManager.controlsColor);

        View container = this.findViewById(R.id.container_login_form);
        ColorManager.setViewColor(container, ColorManager.subviewsColor);
        // An alpha of 191 out of 255 leaves the form container about 75% opaque, so the background
        // image shows through.
        container.getBackground().setAlpha(191);

        versionTextView.setTextColor(Color.parseColor(ColorManager.textColor));
        forgotPasswordTextView.setTextColor(Color.parseColor(ColorManager.controlsColor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the card.io scan result. scanResult stays null when no intent or extra comes
        // back, and PaymentManager is still notified with null.
        if (requestCode == PaymentManager.ACTIVITY_REQUEST_CARD_IO) {
            CreditCard scanResult = null;
            if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                scanResult = intent.getParcelableExtra("io.card.payment.scanResult");
            }
            PaymentManager.cardIOActivityFinised(scanResult);
        }
    }
}
