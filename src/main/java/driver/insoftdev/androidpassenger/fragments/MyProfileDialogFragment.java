/*
 * Shows an editable profile form for the Client assigned to clientProfile and sends the user's
 * edits to the account manager. Both saving and changing the password first ask for the current
 * password and check it with a login request against the profile's email. Only after that check
 * passes is a Gson copy of the profile built, edited and passed to
 * AccountManager.updateClientAccount. A non-cancelable progress dialog covers the update, and the
 * fragment dismisses itself on success. A separate button opens an account confirmation dialog and
 * greys itself out once AccountManager's shared client is marked confirmed.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.SQLoginRequest;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.List;

public class MyProfileDialogFragment extends DialogFragment {


    /**
     * Must be assigned by the caller before the view is created, because a null value makes the
     * dialog dismiss itself at once. Its values fill the form and act as the source for every
     * update. This class never edits it directly, since edits go into Gson copies.
     */
    public Client clientProfile;


    EditText nameField;
    EditText phoneField;
    EditText emailField;
    EditText cityField;
    EditText streetField;
    EditText residenceField;
    EditText postcodeField;
    EditText altPhoneField;
    EditText newPasswordField;
    EditText retypeNewPasswordField;
    Button confirmAccountButton;
    /**
     * Created in onCreateView only when a profile is present, and shown only while an update
     * request is pending.
     */
    private ProgressDialog progressDialog;

    /**
     * Leaves clientProfile null, so a fragment shown without assigning it closes straight away.
     */
    public MyProfileDialogFragment() {
        //required empty constructor
        clientProfile = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    //inflate the profile layout and set up its fields
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The no-title feature is requested first because Window.requestFeature must run before
        // the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View mainView = inflater.inflate(R.layout.my_profile_layout, container, false);


        // Without a profile the fragment dismisses and returns the bare inflated view without
        // wiring any fields, because setFormData would otherwise dereference the null profile.
        if (this.clientProfile == null) {
            this.dismiss();
            return mainView;
        }

        // Made non-cancelable so the user cannot clear it while updateClientAccount is pending.
        // Only stopLoadingAnimation, called from the update callback, closes it.
        this.progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);

        this.nameField = (EditText) mainView.findViewById(R.id.profile_field_name);
        this.phoneField = (EditText) mainView.findViewById(R.id.profile_field_phone);
        this.emailField = (EditText) mainView.findViewById(R.id.profile_field_email);
        this.cityField = (EditText) mainView.findViewById(R.id.profile_field_city);
        this.streetField = (EditText) mainView.findViewById(R.id.profile_field_street);
        this.residenceField = (EditText) mainView.findViewById(R.id.profile_field_residence);
        this.postcodeField = (EditText) mainView.findViewById(R.id.profile_field_postcode);
        this.altPhoneField = (EditText) mainView.findViewById(R.id.profile_field_alt_phone);
        this.newPasswordField = (EditText) mainView.findViewById(R.id.profile_field_new_password);
        this.retypeNewPasswordField = (EditText) mainView.findViewById(R.id.profile_field_retype_new_password);
        TextView accDetailsLabel = (TextView) mainView.findViewById(R.id.profile_label_account_details);
        TextView passDetailsLabel = (TextView) mainView.findViewById(R.id.profile_label_password);
        Button saveChanges = (Button) mainView.findViewById(R.id.profile_button_save);
        Button changePassword = (Button) mainView.findViewById(R.id.profile_button_change_password);
        this.confirmAccountButton = (Button) mainView.findViewById(R.id.profile_confirm_button);

        // ColorManager holds colours as strings, and Color.parseColor throws
        // IllegalArgumentException if one cannot be parsed.
        mainView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));

        accDetailsLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
        passDetailsLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));

        this.phoneField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.emailField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.cityField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.streetField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.residenceField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.nameField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.postcodeField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.altPhoneField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.newPasswordField.setTextColor(Color.parseColor(ColorManager.textColor));
        this.retypeNewPasswordField.setTextColor(Color.parseColor(ColorManager.textColor));

        ColorManager.setColorForButton(saveChanges, ColorManager.controlsColor);
        ColorManager.setColorForButton(changePassword, ColorManager.controlsColor);

        this.nameField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.name));
        this.phoneField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.phone_number));
        this.emailField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.ui_email));
        this.cityField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.city));
        this.streetField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.street));
        this.residenceField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.residence_number));
        this.postcodeField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.postcode));
        this.altPhoneField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.alternative_phone_number));
        this.newPasswordField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.new_password));
        this.retypeNewPasswordField.setHint(LocalizationManager.getLocalizedStringCapitalized(R.string.retype_new_password));

        accDetailsLabel.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.account_details));
        passDetailsLabel.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.change_password));
        changePassword.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.change_password));
        saveChanges.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.save_changes));

        // Confirmation state is read from AccountManager's shared client, not from clientProfile.
        // A null value, or any value other than 1, leaves the button active.
        if (AccountManager.getInstance().Client.confirmed != null && AccountManager.getInstance().Client.confirmed == 1) {
            //confirmed - so grey out and disable button
            ColorManager.setColorForButton(this.confirmAccountButton, Color.GRAY);
            this.confirmAccountButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.your_account_has_been_confirmed));
            this.confirmAccountButton.setEnabled(false);
        } else {
            ColorManager.setColorForButton(this.confirmAccountButton, ColorManager.controlsColor);
            this.confirmAccountButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.confirm_account));
        }


        // Runs after all field lookups, since it writes into those views. It also clears both
        // new-password boxes.
        setFormData();

        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        this.confirmAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAccount();
            }
        });


        return mainView;
    }

    /**
     * Opens ConfirmAccountDialog for AccountManager's shared client. On a true result it sets that
     * client's confirmed flag to 1 and gives the button the same grey, disabled, confirmed look
     * that onCreateView uses. On a false result nothing changes.
     */
    public void confirmAccount() {
        ConfirmAccountDialog confirmAccountDialog = new ConfirmAccountDialog();
        confirmAccountDialog.show(AccountManager.getInstance().Client, new ConfirmAccountDialog.ConfirmCallback() {
            @Override
            public void onComplete(boolean confirmed) {
                if (confirmed) {
                    AccountManager.getInstance().Client.confirmed = 1;
                    ColorManager.setColorForButton(confirmAccountButton, Color.GRAY);
                    confirmAccountButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.your_account_has_been_confirmed));
                    confirmAccountButton.setEnabled(false);
                }
            }
        }, AppSettings.getDefaultContext());
    }

    /**
     * The style has to be set here, before the dialog is built. Tablets keep the fragment's
     * current theme, while other devices get android.R.style.Theme, both without a title bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSettings.isTablet) {
            //For tablets!
            setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }
    }

    /**
     * Copies the profile strings into the form and always blanks the two new-password boxes, so
     * typed passwords never survive a refresh of the form.
     */
    private void setFormData() {
        this.nameField.setText(this.clientProfile.name);
        this.phoneField.setText(this.clientProfile.mobile_number);
        this.emailField.setText(this.clientProfile.email);
        this.cityField.setText(this.clientProfile.city);
        this.streetField.setText(this.clientProfile.street);
        this.residenceField.setText(this.clientProfile.residence_number);
        this.postcodeField.setText(this.clientProfile.postcode);
        this.altPhoneField.setText(this.clientProfile.alternative_mobile);
        this.newPasswordField.setText("");
        this.retypeNewPasswordField.setText("");
    }

    /**
     * Shows a dialog with a single password input. On OK it runs an SQLoginRequest with the
     * profile's email and the typed password, then calls continueBlock with true on SQError.NoErr,
     * or with false after showing an invalid-password message. If the user picks Cancel,
     * continueBlock is never called, so neither saveChanges nor changePassword proceeds.
     */
    private void requestPassword(final BoolBlock continueBlock) {

        GlobalNotifier.displayMultiDialog(
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.password),
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_your_password),
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel),
                new ArrayList<String>() {{
                    add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.password));
                }},
                new MultiDialogCallback() {
                    @Override
                    public void onComplete(String selectedTitle, List fieldsData) {
                        //the server checks the password, as it does at login
                        if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))) {
                            // Index 0 is the only input, matching the single field name added
                            // above.
                            String password = (String) fieldsData.get(0);
                            final SQLoginRequest passwordCheck = new SQLoginRequest(AppSettings.getDefaultContext());
                            passwordCheck.useDefaultCredentials = false;
                            passwordCheck.Start(clientProfile.email, password, new SQResult() {
                                @Override
                                public void onComplete() {
                                    // Every non-NoErr result, including a network or server
                                    // failure, is reported to the user as an invalid password and
                                    // reaches continueBlock as false.
                                    if (passwordCheck.errorString.equals(SQError.NoErr)) {
                                        //correct - call completion block (continueBlock)
                                        if (continueBlock != null)
                                            continueBlock.onComplete(true);
                                    } else {
                                        //invalid password
                                        GlobalNotifier.displayUserMessage(
                                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_password));
                                        if (continueBlock != null)
                                            continueBlock.onComplete(false);
                                    }
                                }
                            });
                        }
                    }
                }, AppSettings.getDefaultContext());

    }

    /**
     * After the password check passes, it copies clientProfile and overwrites the eight contact
     * and address fields with the text currently in the form. An empty box therefore sends an
     * empty string rather than keeping the old value. The new-password boxes are ignored here.
     */
    private void saveChanges() {
        requestPassword(new BoolBlock() {
            @Override
            public void onComplete(boolean status) {
                if (status) {
                    // The serialize-then-deserialize round trip gives an independent copy, so a
                    // failed update leaves clientProfile untouched. Any fields that Gson skips,
                    // such as transient ones, come back with default values.
                    final Client newClient = new Gson().fromJson(new Gson().toJson(clientProfile), Client.class);
                    newClient.name = nameField.getText().toString();
                    newClient.mobile_number = phoneField.getText().toString();
                    newClient.email = emailField.getText().toString();
                    newClient.city = cityField.getText().toString();
                    newClient.street = streetField.getText().toString();
                    newClient.residence_number = residenceField.getText().toString();
                    newClient.postcode = postcodeField.getText().toString();
                    newClient.alternative_mobile = altPhoneField.getText().toString();

                    updateProfile(newClient);
                }
            }
        });
    }

    /**
     * After the password check passes, the new password must be at least 6 characters long and
     * must equal the retyped one. For example, "abc12" fails the length test first, and "abc123"
     * against "abc124" fails the match test. Only the password is set on the copy, so unsaved
     * edits to other fields are not sent.
     */
    private void changePassword() {
        requestPassword(new BoolBlock() {
            @Override
            public void onComplete(boolean status) {
                if (status) {
                    //check password
                    if (newPasswordField.getText().toString().length() < 6) {
                        GlobalNotifier.displayUserMessage(
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.password_to_short));
                    } else if (!newPasswordField.getText().toString()
                            .equals(retypeNewPasswordField.getText().toString())) {
                        GlobalNotifier.displayUserMessage(
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.passwords_dont_match));
                    } else {
                        Client newClient = new Gson().fromJson(new Gson().toJson(clientProfile), Client.class);
                        newClient.password = newPasswordField.getText().toString();
                        updateProfile(newClient);
                    }
                }
            }
        });
    }

    /**
     * Shows the progress dialog, then sends the client copy. On NoErr it shows a success message
     * and dismisses the fragment. Otherwise it displays the returned error string and leaves the
     * form open for another try.
     */
    private void updateProfile(Client newClient) {
        playLoadingAnimation();
        AccountManager.getInstance().updateClientAccount(newClient, new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                stopLoadingAnimation();
                // This comparison assumes the callback always supplies a non-null errorString,
                // since equals would throw on null.
                if (errorString.equals(SQError.NoErr)) {
                    //no err

                    GlobalNotifier.displaySuccessMessage(
                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.changes_successfully_made));
                    dismiss();

                } else {
                    GlobalNotifier.displayUserMessage(errorString);
                }
            }
        });
    }

    //region Loading animation

    private void playLoadingAnimation() {
        this.progressDialog.setMessage(
                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
    }

    private void stopLoadingAnimation() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    private void setLoadingText(String text) {
        if (this.progressDialog != null) {
            this.progressDialog.setMessage(text);
        }
    }

    //endregion


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
