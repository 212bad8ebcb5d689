/*
 * Builds and shows the client sign-up dialog from the register layout, checks the entered values
 * locally and passes valid ones to AccountManager for registration. The EditTexts that count as
 * required go into the inherited fields list, which the empty check here walks in order. Every
 * outcome goes to the caller's RegisterClientCallback. A local error leaves the dialog open, while
 * a server reply or the cancel button closes it first.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.Map;

public class RegisterClientDialog extends RegisterDialog {
    /**
     * Each dialog instance has one Client, and every tap on register overwrites its fields, so a
     * retry after an error reuses the same object.
     */
    Client registeringClient = null;

    public interface RegisterClientCallback {
        void onComplete(Client someNewClient, String errorString, boolean canceled);
    }

    public RegisterClientDialog() {
        registeringClient = new Client();
    }

    public void display(final Context context, final RegisterClientCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.register)).setCancelable(false);

        View registerView = AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.register_layout, null);
        alertDialogBuilder.setView(registerView);
        final AlertDialog alert = alertDialogBuilder.create();

        final EditText nameTextView = (EditText) registerView.findViewById(R.id.firstName);
        final EditText phoneNumberTextView = (EditText) registerView.findViewById(R.id.phoneNumber);
        final EditText emailTextView = (EditText) registerView.findViewById(R.id.email);
        final EditText passwordTextView = (EditText) registerView.findViewById(R.id.password);
        final EditText retypePasswordTextView = (EditText) registerView.findViewById(R.id.retypePassword);
        final EditText referralTextView = (EditText) registerView.findViewById(R.id.referral);
        // Rebuilt on each display call in on-screen order; the base class also uses this order to
        // move focus between fields.
        fields = new ArrayList<>();
        fields.add(nameTextView);
        fields.add(phoneNumberTextView);
        fields.add(emailTextView);
        fields.add(passwordTextView);
        fields.add(retypePasswordTextView);

        // The hint is set in both branches; when referrals are off, the field is hidden below.
        referralTextView.setHint((LocalizationManager.getLocalizedStringCapitalized(R.string.referral_code) + "(" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.optional) + ")"));
        // When referrals are on, this field joins fields, so the empty check below also rejects an
        // empty referral code.
        if (AppSettings.getInstance().CSReferalEnabled) {
            fields.add(referralTextView);
        } else {
            referralTextView.setVisibility(View.GONE);
        }

        Button registerButton = (Button) registerView.findViewById(R.id.registerDriverGoButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registeringClient.name = nameTextView.getText().toString();
                registeringClient.email = emailTextView.getText().toString();
                registeringClient.mobile_number = phoneNumberTextView.getText().toString();
                registeringClient.password = passwordTextView.getText().toString();
                // An empty referral field leaves referral_user as it was instead of setting it to
                // an empty string.
                if (!referralTextView.getText().toString().equals("")) {
                    registeringClient.referral_user = referralTextView.getText().toString();
                }

                // An empty string means no error. Each later check can replace an earlier message,
                // so the last failing check decides which message is shown.
                String theErrorString = "";
                for (EditText someText : fields) {
                    if (someText.getText().toString().equals("")) {
                        theErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_fields_are_required);
                    }
                }

                // These checks run after the empty check and override its message. With every
                // field empty, the password length of 0 is below 6, so the reported error is the
                // six-character one, not the required-fields one. The email format is tested only
                // when both password checks pass.
                if (passwordTextView.getText().toString().length() < 6) {
                    theErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.password_needs_six_characters);
                } else if (!passwordTextView.getText().toString().equals(retypePasswordTextView.getText().toString())) {
                    theErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.passwords_did_not_match);
                } else if (!Utilities.validateEmail(emailTextView.getText().toString())) {
                    theErrorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email_invalid);
                }

                if (!theErrorString.equals("")) {
                    // On a local error the dialog stays open so the user can correct the input;
                    // the caller decides how to show errorString.
                    if (callback != null) {
                        callback.onComplete(null, theErrorString, false);
                    }
                } else {
                    AccountManager.getInstance().registerClient(registeringClient, new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map someResult) {
                            // Any server reply closes the dialog. The server's errorString is
                            // passed on unchanged along with the client object, so the caller must
                            // inspect it to tell success from failure.
                            alert.cancel();
                            if (callback != null) {
                                callback.onComplete(registeringClient, errorString, false);
                            }
                        }
                    });
                }
            }
        });

        Button cancelRegisterButton = (Button) registerView.findViewById(R.id.registerDriverCancelButton);
        cancelRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
                if (callback != null) {
                    // Cancel reports no client, the no-error code and canceled as true.
                    callback.onComplete(null, SQError.NoErr, true);
                }
            }
        });

        ColorManager.setColorForButton(registerButton, ColorManager.controlsColor);
        ColorManager.setColorForButton(cancelRegisterButton, ColorManager.controlsColor);

        alert.show();
    }
}
