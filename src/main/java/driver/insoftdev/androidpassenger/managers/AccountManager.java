/*
 * Keeps the passenger's session state in one shared instance and runs the account flows against
 * the server: registration, password recovery, login, car types, nearby drivers, locally stored
 * vouchers, reviews, card storage and terms. Each network method builds a query, starts it and
 * reports through a callback whose error string equals SQError.NoErr on success. Login is a chain:
 * global settings, then the login request, then the card check (which may prompt for card setup),
 * then car types, and finishLoginRequestWithError ends every path once. The Client field is shared
 * state that getCreditCard, updateClientAccount, rateJourneyForBooking and deleteCreditCard read,
 * so it must be set first. Voucher methods each read the stored list from DefaultsManager, change
 * it and write it back.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ArrayCallback;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.commander.MultiDialogMessage;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.SQGetCarTypes;
import driver.insoftdev.androidpassenger.serverQuery.SQGetMonitoringList;
import driver.insoftdev.androidpassenger.serverQuery.SQLoginRequest;
import driver.insoftdev.androidpassenger.serverQuery.SQPostReview;
import driver.insoftdev.androidpassenger.serverQuery.SQRegistrationRequest;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdateClient;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.card.SQDeleteCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQGetCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQPostCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.card.SQUpdateCardDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountManager {

    /**
     * Created while the class initialises. INSTANCE is still null while this constructor runs, so
     * the check passes once, and any later call of the private constructor throws. getInstance
     * returns this same field.
     */
    public static AccountManager INSTANCE = new AccountManager();

    public Boolean profileUpdateInProgress = false;
    /**
     * A locale that logoutClient applies through DefaultsManager.changeLocale and then sets back
     * to null; while it is null, logout leaves the locale unchanged.
     */
    public String newLanguage;
    /**
     * Cache of allowed car types. Null means not fetched yet, so getCarTypes sends a request. Any
     * non-null list, even an empty one, is returned as is. logoutClient empties it and sets it to
     * null.
     */
    public ArrayList<CarType> carTypes;
    /**
     * Null until the first successful monitoring fetch. updateNearbyDriversForMonitoringList
     * ignores updates while it is null, and findNearestDriverAndNotify returns null.
     */
    public ArrayList<DriverToCar> nearbyDrivers = null;
    /**
     * The last card saved, updated or decrypted from the server. A successful delete sets it to
     * null; logoutClient does not touch it.
     */
    public CardDetails CardDetails;
    /**
     * The logged-in client. Login sets it, and a failed login or logout clears it. Registration
     * sets it to a trimmed copy for the length of its email step only.
     */
    public Client Client;
    public Boolean didLogout = false;

    private AccountManager() {

        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        this.init();
    }

    public void init(){
    }

    /**
     * Only checks whether Client is null. During registration's email step this returns true, even
     * though the account is not logged in afterwards.
     */
    public Boolean isLogged(){
        if(this.Client == null){
            return false;
        }
        return true;
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fills fixed defaults into the caller's object, so the caller's own values for those fields
     * are overwritten. It then sends the registration. On success it posts the registered
     * notification, copies the new id, fetches templates and sends the new-client email, then
     * clears Client again. The callback always gets the registration's error string, never the
     * email's result, and its map is null. completionBlock is called without a null check, so it
     * must be given.
     */
    public void registerClient(final Client registeringClient, final MapCallback completionBlock) {

        // These overwrite what the caller set. A title given as anything else becomes "Mr.", and
        // the account is marked registered and personal.
        registeringClient.title = "Mr.";
        registeringClient.news_subscribed = "0";
        registeringClient.postcode = "";
        registeringClient.street = "";
        registeringClient.city = "";
        registeringClient.residence_number = "";
        registeringClient.alternative_mobile = "";
        registeringClient.observations = "";
        registeringClient.online = "0";
        registeringClient.last_login = "";
        registeringClient.visit_number = "0";
        registeringClient.account_source = AppSettings.CSBookingSource;
        registeringClient.account_type = "personal";
        registeringClient.is_registered = "1";

        // Keeps only what the email notification step reads from Client: id, name, email and
        // password. The "" + prefix turns a null field into the text "null" instead of passing null.
        final Client temp = new Client();
        temp.email = "" + registeringClient.email;
        temp.password = "" + registeringClient.password;
        temp.name = registeringClient.name;

        // The request object carries its own result: errorString and registeredClient are read
        // from it in the callback, so it is final and captured.
        final SQRegistrationRequest request = new SQRegistrationRequest(AppSettings.getDefaultContext());
        request.Start(registeringClient, new SQResult() {
            @Override
            public void onComplete() {
                if (request.errorString.equals(SQError.NoErr)) {

                    // Posted before the id is copied and before the email is sent, so listeners
                    // hear of the registration even if the email step never finishes.
                    NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerUserRegistered);
                    registeringClient.id_client = request.registeredClient.id_client;
                    temp.id_client = registeringClient.id_client;
                    // Client holds the copy only until the innermost callback clears it. After
                    // registration the user is not logged in and must call login.
                    AccountManager.this.Client = temp;
                    // The template fetch's result is not checked; the email is posted whatever
                    // that fetch reported.
                    SNotificationManager.getInstance().getNotificationTemplates(new SQResult() {
                        @Override
                        public void onComplete() {
                            SNotificationManager.getInstance().postEmailNotification(NotificationTemplate.EmailNewClient, null, new MapCallback() {
                                @Override
                                public void onComplete(String errorString, Map resultMap) {
                                    // The email result is ignored. request.errorString is NoErr on
                                    // this path, so the caller sees success even if the email
                                    // failed.
                                    AccountManager.this.Client = null;
                                    completionBlock.onComplete(request.errorString, null);
                                }
                            });
                        }
                    });
                }
                else {
                    completionBlock.onComplete(request.errorString, null);
                }
            }
        });
    }

    /**
     * One endpoint serves both recovery steps. With code null, requestVerificationCode uses it to
     * have a code sent. With a code, validateVerificationCode uses it to check that code. The
     * callback gets NoErr on success, or a localized failure line joined to the server error.
     */
    public void recoverPasswordForEmail(String email, String code, final StringCallback completionBlock){

        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.POST);

        serverQuery.OverideCredentials("", "");
        serverQuery.SetPath("recover_password");
        JSONObject postDict = new JSONObject();
        try {
            postDict.put("type", "client");
            postDict.put("type", "client");
            postDict.put("email",  email);

            // A null code is sent as JSON null so that the "code" key is present. org.json's put
            // with a plain null would remove the key instead.
            if(code != null){
                postDict.put("code",  code);
            } else {
                postDict.put("code",  JSONObject.NULL);
            }
        }
        catch (Exception e) {}

        serverQuery.SetPostParams(postDict);
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                // Only failures are reworded. For example, a server error "X" becomes the
                // localized "recover password request failed" text, a newline, then "X". Success
                // stays exactly NoErr, so callers can keep comparing against it.
                if (!serverQuery.errorString.equals(SQError.NoErr)) {
                    serverQuery.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password_request_failed) + "\n" + serverQuery.errorString;
                }

                // completionBlock is optional here, unlike in the dialog flows below, which call
                // it without a check.
                if(completionBlock != null){
                    completionBlock.onComplete(serverQuery.errorString);
                }
            }
        });
        serverQuery.Start();
    }

    /**
     * Does nothing when completionBlock is null. A stored recovery email means a code was already
     * requested, so the user is offered either a new code or entry of the received one. A missing
     * or empty stored email goes straight to requesting a code.
     */
    public void requestNewPassword(final StringCallback completionBlock){
        if (completionBlock != null){
            final String lastEmail = DefaultsManager.readStringFromFile("passwordRecoveryEmail");

            if (lastEmail == null || lastEmail.equals("")){
                requestVerificationCode(completionBlock);
            }
            else {

                GlobalNotifier.displayMultiDialog(
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.forgot_password),
                        "",
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_verification_code),
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code),
                        null,
                        new MultiDialogCallback() {
                            @Override
                            public void onComplete(String selectedTitle, List fieldsData) {
                                // Dispatch compares the chosen button's title with the localized
                                // strings, so the titles must match exactly. A choice matching
                                // neither title never calls completionBlock.
                                if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_verification_code))) {
                                    AccountManager.this.requestVerificationCode(completionBlock);
                                } else if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code))) {
                                    AccountManager.this.validateVerificationCode(lastEmail, completionBlock);
                                }
                            }
                        },
                        AppSettings.getDefaultContext()
                );
            }
        }
    }

    /**
     * Shows an email dialog, prefilled with the stored recovery email when one exists; inputData
     * stays null otherwise. On OK with a valid email it asks the server for a code, stores the
     * email, shows a success message and then opens the code dialog. An invalid email or cancel
     * ends with a localized message through completionBlock.
     */
    public void requestVerificationCode(final StringCallback completionBlock){
        String lastEmail = DefaultsManager.readStringFromFile("passwordRecoveryEmail");
        ArrayList<String> inputData = null;
        if (lastEmail != null){
            inputData = new ArrayList<String>();
            inputData.add(lastEmail);
        }
        final MultiDialogMessage multiDialogMessage = new MultiDialogMessage();
        GlobalNotifier.displayUIDialog(
                multiDialogMessage
                        .setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password))
                        .setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_your_email_address))
                        .setPositiveButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))
                        .setNegativeButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel))
                        .setInputFieldsNames(new ArrayList<String>(){{
                            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.email));
                        }})
                        .setInputFieldsData(inputData)
                        .setCallback(new MultiDialogCallback() {
                            @Override
                            public void onComplete(String selectedTitle, List fieldsData) {
                                if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))) {
                                    // The dialog has a single input field, so the first entry is
                                    // the email typed in.
                                    final String email = (String) fieldsData.get(0);
                                    if (Utilities.validateEmail(email)) {

                                        AccountManager.this.recoverPasswordForEmail(email, null, new StringCallback() {
                                            @Override
                                            public void onComplete(String errorString) {
                                                if (errorString.equals(SQError.NoErr)) {
                                                    // Arguments are value first, key second, matching
                                                    // the clearing call in validateVerificationCode. The
                                                    // stored email is what makes requestNewPassword
                                                    // offer code entry next time.
                                                    DefaultsManager.writeStringToFile(email, "passwordRecoveryEmail");
                                                    AccountManager.this.resetSavedUser();

                                                    GlobalNotifier.displayUserMessage(
                                                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sucess),
                                                            LocalizationManager.getLocalizedStringCapitalized(R.string.a_code_has_been_sent_to_your_email_address),
                                                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                                            new SQResult() {
                                                                @Override
                                                                public void onComplete() {
                                                                    // Code entry opens only after the user dismisses the
                                                                    // success message, and it uses the email just typed,
                                                                    // not the stored one.
                                                                    AccountManager.this.validateVerificationCode(email, completionBlock);
                                                                }
                                                            }
                                                    );
                                                } else {
                                                    completionBlock.onComplete(errorString);
                                                }
                                            }
                                        });
                                    } else {
                                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_valid_email_address));
                                    }
                                } else {
                                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                                }
                            }
                        })
        );
    }
    /**
     * Asks for the code and sends it with the email. On success the stored recovery email is set
     * to "", which requestNewPassword treats as none, so the next recovery starts with a new code
     * request. completionBlock gets NoErr only after the user dismisses the success message. It
     * gets the server error or a cancel message otherwise.
     */
    public void validateVerificationCode(final String email, final StringCallback completionBlock){

        final MultiDialogMessage multiDialogMessage = new MultiDialogMessage();
        GlobalNotifier.displayUIDialog(
                multiDialogMessage
                        .setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.recover_password))
                        .setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_verification_code))
                        .setPositiveButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))
                        .setNegativeButtonTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel))
                        .setInputFieldsNames(new ArrayList<String>() {{
                            add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.code));
                        }})
                        .setCallback(new MultiDialogCallback() {
                            @Override
                            public void onComplete(String selectedTitle, List fieldsData) {
                                if (selectedTitle.equals(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok))) {
                                    // The single field holds the code as typed; it is sent without
                                    // any checking.
                                    final String code = (String) fieldsData.get(0);

                                    AccountManager.this.recoverPasswordForEmail(email, code, new StringCallback() {
                                        @Override
                                        public void onComplete(String errorString) {
                                            if (errorString.equals(SQError.NoErr)) {
                                                DefaultsManager.writeStringToFile("", "passwordRecoveryEmail");
                                                AccountManager.this.resetSavedUser();

                                                GlobalNotifier.displayUserMessage(
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sucess),
                                                        LocalizationManager.getLocalizedStringCapitalized(R.string.your_new_password_has_been_sent_to_your_email_address),
                                                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                                        new SQResult() {
                                                            @Override
                                                            public void onComplete() {
                                                                 completionBlock.onComplete(errorString);
                                                            }
                                                        });
                                            } else {
                                                completionBlock.onComplete(errorString);
                                            }
                                        }
                                    });
                                } else {
                                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled));
                                }
                            }
                        })
        );
    }

    /**
     * The login chain. Global settings are initialised, then the login request runs, then the card
     * check, then car types, and finishLoginRequestWithError ends each path once. Every failure
     * along the way, including a refused card setup, reaches it with a non-NoErr string, which
     * clears Client.
     */
    public void login(String username, String password, final MapCallback resultCallback) {

        AppSettings.getInstance().initGlobalSettings(new MapCallback() {
            @Override
            public void onComplete(String initUrlErrorString, Map resultMap) {

                if (initUrlErrorString.equals(SQError.NoErr)) {
                    final SQLoginRequest request = new SQLoginRequest(AppSettings.getDefaultContext());
                    request.Start(username, password, new SQResult() {
                        @Override
                        public void onComplete() {

                            if (request.errorString.equals(SQError.NoErr)) {
                                // Set before the card check because getCreditCard reads
                                // Client.id_client. finishLoginRequestWithError later saves its
                                // email and password, or clears it on failure.
                                AccountManager.this.Client = request.client;

                                // Shared last step for the three paths that pass the card check.
                                // Its error string becomes the login result, so an empty or
                                // missing allow list of car types fails the login.
                                final SQResult getCarTypes = new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        AccountManager.this.getCarTypes(AccountManager.this.Client, new ArrayCallback() {
                                            @Override
                                            public void onComplete(String errorString, ArrayList results) {
                                                AccountManager.this.finishLoginRequestWithError(errorString, resultCallback);

                                            }
                                        });
                                    }
                                };

                                AccountManager.getInstance().getCreditCard(new ObjectCallback() {
                                    @Override
                                    public void onComplete(Object object, String errorString) {
                                        // When no card is required, a failed card fetch is ignored
                                        // and login goes on to car types.
                                        if (AppSettings.getInstance().CSLoginRequiresCreditCard) {
                                            // A failed fetch and a missing card count the same:
                                            // both show the setup prompt.
                                            if (!errorString.equals(SQError.NoErr) || object == null) {
                                                String title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card);
                                                // The names are crossed with their texts: yesTitle
                                                // holds the cancel text and noTitle the setup text.
                                                // displayDialog receives noTitle before yesTitle.
                                                // yesResult runs the card setup, while noResult
                                                // fails the login.
                                                String yesTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel);
                                                String noTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.setup);
                                                String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.setup_card_details_for_registration) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card_encrypted_on_our_servers);
                                                SQResult yesResult = new SQResult() {
                                                    @Override
                                                    public void onComplete() {
                                                        // The card is read from the user through the payment
                                                        // manager and then saved to the server. Login goes
                                                        // on to car types only if both steps return NoErr.
                                                        BookingManager.getPaymentManager().readUserCreditCard(new ObjectCallback() {
                                                            @Override
                                                            public void onComplete(Object object, String errorString) {
                                                                if (errorString.equals(SQError.NoErr)) {
                                                                    CardDetails card = (CardDetails) object;
                                                                    AccountManager.getInstance().saveCreditCard(card, new ObjectCallback() {
                                                                        @Override
                                                                        public void onComplete(Object object, String errorString) {
                                                                            if (errorString.equals(SQError.NoErr)) {
                                                                                getCarTypes.onComplete();
                                                                            } else {
                                                                                AccountManager.this.finishLoginRequestWithError(errorString, resultCallback);
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    AccountManager.this.finishLoginRequestWithError(errorString, resultCallback);
                                                                }
                                                            }
                                                        });
                                                    }
                                                };
                                                SQResult noResult = new SQResult() {
                                                    @Override
                                                    public void onComplete() {
                                                        // Declining ends login with the card-required
                                                        // message. As this is not NoErr,
                                                        // finishLoginRequestWithError treats it as a
                                                        // failure.
                                                        AccountManager.this.finishLoginRequestWithError(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card_details_required), resultCallback);
                                                    }
                                                };

                                                GlobalNotifier.displayDialog(title, message, noTitle, yesTitle, yesResult, noResult, AppSettings.getDefaultContext());
                                            } else {
                                                getCarTypes.onComplete();
                                            }
                                        } else {
                                            getCarTypes.onComplete();
                                        }
                                    }
                                });
                            } else {
                                AccountManager.this.finishLoginRequestWithError(request.errorString, resultCallback);
                            }
                        }
                    });
                } else {
                    AccountManager.this.finishLoginRequestWithError(initUrlErrorString, resultCallback);
                }
            }
        });
    }

    /**
     * The single end point of login. On NoErr it resets booking data, loads favorites, saves the
     * client's email and password and posts the login notification; Client must be non-null here,
     * which login ensures. Any other string clears Client, so isLogged becomes false, and the
     * failure notification is posted. The callback is optional and always gets a null map.
     */
    private void finishLoginRequestWithError(String errorString, MapCallback completionBlock) {
        if (errorString.equals(SQError.NoErr)) {
            BookingManager.getInstance().resetAllBookingData();
            FavoritesManager.getInstance().loadFavorites();
            this.saveUsername(this.Client.email, this.Client.password);
            NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogin);
        }
        else {
            this.Client = null;
            NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLoginFailed);
        }
        if (completionBlock != null) {
            completionBlock.onComplete(errorString, null);
        }      
    }

    public void saveUsername(String username, String password) {
        DefaultsManager.saveUser(username, password);
    }

    public void resetSavedUser() {
        DefaultsManager.resetSavedUser();
    }

    /**
     * When the cache is non-null, completionBlock is called without a null check, so it must be
     * given. With a failed request and a non-empty allow list, carTypes stays as it was and the
     * server error passes through. For example, server types A, B, C with allow list ["C", "A"]
     * give [A, C], in server order.
     */
    public void getCarTypes(final Client requestingClient, final ArrayCallback completionBlock) {

        if (this.carTypes != null) {
            completionBlock.onComplete(SQError.NoErr, this.carTypes);
        } else {
            final SQGetCarTypes request = new SQGetCarTypes(AppSettings.getDefaultContext());
            // The request is sent with the requesting client's email and password, not with the
            // saved user.
            request.OverideCredentials(requestingClient.email, requestingClient.password);
            request.Start(requestingClient, new SQResult() {
                @Override
                public void onComplete() {
                    // Keeps only server car types whose id_type appears in CSAllowedCarTypes, in
                    // server order, and only when the request succeeded. The break stops a car being
                    // added twice when its id repeats in the allow list.
                    if(request.errorString.equals(SQError.NoErr) && AppSettings.getInstance().CSAllowedCarTypes != null && AppSettings.getInstance().CSAllowedCarTypes.size() > 0){
                        AccountManager.this.carTypes = new ArrayList<CarType>();
                        for (CarType someCar: request.carTypes){
                            for (String id_car_type: AppSettings.getInstance().CSAllowedCarTypes){
                                if (id_car_type.equals(someCar.id_type)){
                                    AccountManager.this.carTypes.add(someCar);
                                    break;
                                }
                            }
                        }
                    } else if(AppSettings.getInstance().CSAllowedCarTypes == null || AppSettings.getInstance().CSAllowedCarTypes.size() == 0){
                        request.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.all_cars_disabled);
                    }

                    if (completionBlock != null) {
                        completionBlock.onComplete(request.errorString, AccountManager.this.carTypes);
                    }
                }
            });
        }
    }

    /**
     * Linear search of the cache. It returns null when the cache is null or nothing matches, and
     * each cached car's id_type must be non-null, since equals is called on it.
     */
    public CarType getCarType(String id_type) {
        if (this.carTypes != null) {
            for (CarType someCar : this.carTypes) {
                if (someCar.id_type.equals(id_type)) {
                    return someCar;
                }
            }
        }
        return null;
    }

    /**
     * carTypes must be non-null here, because clear() runs before it is set to null. Clearing also
     * empties the same list that earlier getCarTypes callbacks received. The logout notification
     * is posted last, after the state is cleared and any pending locale applied.
     */
    public void logoutClient() {
        this.carTypes.clear();
        this.Client = null;
        this.carTypes = null;
        this.nearbyDrivers = null;
        
        // A language chosen while logged in takes effect only here, and is then forgotten.
        if (this.newLanguage != null) {
            DefaultsManager.changeLocale(this.newLanguage);
            DefaultsManager.changeLocale(this.newLanguage);
            this.newLanguage = null;
        }
        NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogout);
    }

    /**
     * Returns the cached list right away when there is one. Otherwise it fetches the monitoring
     * list and keeps only records whose online field is "1". A record whose parse fails, or whose
     * online field is null (the equals call throws), is skipped by the empty catch. After a
     * successful fetch it finds and announces the nearest driver when a pickup location is known.
     */
    public void getNearbyDriversWithCompletionBlock(final ObjectCallback completionBlock) {
        if (this.nearbyDrivers != null) {
            if (completionBlock != null) {
                completionBlock.onComplete(this.nearbyDrivers, SQError.NoErr);
            }
        }
        else {
            final SQGetMonitoringList getMonitoringList = new SQGetMonitoringList(AppSettings.getDefaultContext());
            getMonitoringList.Start(new SQResult() {
                @Override
                public void onComplete() {
                    if (getMonitoringList.errorString.equals(SQError.NoErr)) {
                        AccountManager.this.nearbyDrivers = new ArrayList<DriverToCar>();

                        for (int i = 0; i < getMonitoringList.records.length(); i++) {
                            JSONObject driverToCarJson = getMonitoringList.records.optJSONObject(i);
                            try {
                                String json = driverToCarJson.toString();
                                // Each record is parsed whole. Fields missing from the JSON stay
                                // at DriverToCar's defaults.
                                DriverToCar driverToCar = new Gson().fromJson(json, DriverToCar.class);
                                // The record's "id" becomes id_driver, with "0" when absent. Later
                                // merges match drivers by id_driver_to_car instead.
                                driverToCar.id_driver = driverToCarJson.optString("id", "0");
                                if (driverToCar.online.equals("1")) {
                                    AccountManager.this.nearbyDrivers.add(driverToCar);
                                }
                            } catch (Exception e) {
                            }
                        }
                        Location pickupLocation = BookingManager.getInstance().getPickupLocation();
                        if (pickupLocation != null) {
                            AccountManager.this.findNearestDriverAndNotify(true, pickupLocation.getLatitude(), pickupLocation.getLongitude());
                        }
                    }
                    // The callback gets nearbyDrivers, which is still null when the fetch failed,
                    // and the request's error.
                    if (completionBlock != null) {
                        completionBlock.onComplete(AccountManager.this.nearbyDrivers, getMonitoringList.errorString);
                    }
                }
            });
        }
    }

    public void monitoringListUpdated(JSONObject monitoringList) {
        this.updateNearbyDriversForMonitoringList(monitoringList);
    }

    /**
     * Merges a monitoring update into the cache, and does nothing until the first fetch has filled
     * nearbyDrivers. The update is read as a "DriverToCar" object keyed by id_driver_to_car. A
     * cached driver whose key is present is updated in place, and its key is removed from the
     * update. Offline drivers are collected and removed after the loop. Without a "DriverToCar"
     * object, nothing changes and no notification is posted.
     */
    public void updateNearbyDriversForMonitoringList(JSONObject monitoringList) {

        if (this.nearbyDrivers != null) {
            List<DriverToCar> offlineDrivers = new ArrayList<DriverToCar>();
            JSONObject driverToCarList = monitoringList.optJSONObject("DriverToCar");
            if (driverToCarList != null) {
                Gson gson = new Gson();
                ObjectMapper mapper = new ObjectMapper();
                for (DriverToCar driverToCar : this.nearbyDrivers) {
                    try {
                        JSONObject updatedDriverToCar = driverToCarList.optJSONObject(driverToCar.id_driver_to_car);

                        if (updatedDriverToCar != null) {
                            // This removes the key from the caller's JSONObject, so the update
                            // passed in no longer holds these entries afterwards. The removal is
                            // what leaves only uncached drivers for the loop below.
                            driverToCarList.remove(driverToCar.id_driver_to_car);
                            // Settings are applied again on each match. Inclusion only affects
                            // writing JSON. Turning off the two failure features lets keys with no
                            // matching DriverToCar field be skipped instead of aborting the merge.
                            mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
                            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);

                            // readerForUpdating writes only the properties present in the update
                            // into the existing object. A partial update such as
                            // {"lat":"1.2","lng":"3.4"} moves the driver and leaves every other
                            // field as it was.
                            mapper.readerForUpdating(driverToCar).readValue(updatedDriverToCar.toString());
                        }
                        // Checked after the merge, so a driver turned offline by this update is
                        // dropped. A driver with no online value is kept.
                        if (driverToCar.online != null && driverToCar.online.equals("0")) {
                            offlineDrivers.add(driverToCar);
                        }
                    } catch (Exception e) {
                    }
                }
                // Keys left at this point belong to drivers not yet cached. They are parsed whole
                // with Gson and appended unless offline; an entry that fails to parse is skipped.
                Iterator<?> keys = driverToCarList.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        DriverToCar newDriverToCar = gson.fromJson(driverToCarList.getJSONObject(key).toString(), DriverToCar.class);
                        // Unlike the initial fetch, which needs "1", a new entry with no online
                        // field counts as online here.
                        if (!"0".equals(newDriverToCar.online)) this.nearbyDrivers.add(newDriverToCar);
                    } catch (Exception e) {
                    }
                }
                // Removal waits until after the for-each, because removing from the list while
                // iterating it would throw ConcurrentModificationException.
                this.nearbyDrivers.removeAll(offlineDrivers);
                Location pickupLocation = BookingManager.getInstance().getPickupLocation();
                if (pickupLocation != null) {
                    findNearestDriverAndNotify(true, pickupLocation.getLatitude(), pickupLocation.getLongitude());
                }
                NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
            }
        }
    }

    /**
     * Scans the cache for the driver closest to the pickup point, using Location.distanceTo, which
     * gives metres. Drivers with a null or empty lat or lng are skipped, and non-empty values must
     * parse as doubles or the call throws. Ties keep the earlier driver because the comparison is
     * strict. For example, drivers at 300 m and 120 m select the second, with a "distance" of
     * "120.0". It returns null when the cache is null.
     */
    public JSONObject findNearestDriverAndNotify(boolean notifi, double pickupLat, double pickupLong) {

        if (this.nearbyDrivers == null) {
            return null;
        }

        Double distance = null;
        DriverToCar nearestDriver = null;
        Location targetLocation = new Location("");
        targetLocation.setLatitude(pickupLat);
        targetLocation.setLongitude(pickupLong);

        for (DriverToCar driverToCar : this.nearbyDrivers) {
            if (driverToCar.lat != null && !driverToCar.lat.equals("") && driverToCar.lng != null && !driverToCar.lng.equals("")) {
                Location driverToCarLocation = new Location("");
                driverToCarLocation.setLatitude(Double.parseDouble(driverToCar.lat));
                driverToCarLocation.setLongitude(Double.parseDouble(driverToCar.lng));

                // The current best's distance is recomputed from its stored coordinates on each
                // comparison, rather than read from the distance variable.
                if (nearestDriver != null) {
                    Location nearestDriverToCarLocation = new Location("");
                    nearestDriverToCarLocation.setLatitude(Double.parseDouble(nearestDriver.lat));
                    nearestDriverToCarLocation.setLongitude(Double.parseDouble(nearestDriver.lng));

                    if (driverToCarLocation.distanceTo(targetLocation) < nearestDriverToCarLocation.distanceTo(targetLocation)) {
                        nearestDriver = driverToCar;
                        distance = (double) driverToCarLocation.distanceTo(targetLocation);
                    }
                } else {
                    nearestDriver = driverToCar;
                    distance = (double) driverToCarLocation.distanceTo(targetLocation);
                }
            }
        }

        // With no driver that has coordinates, notification and its string stay null, and that
        // null string is what gets posted.
        JSONObject notification = null;
        String notificationString = null;
        if (nearestDriver != null) {
            notification = new JSONObject();
            try {
                notification.put("driver", new JSONObject(new Gson().toJson(nearestDriver)));
                notification.put("distance", "" + distance);
                notificationString = notification.toString();
            } catch (Exception e) {

            }
        }
        if (notifi) {
            NotificationCenter.postNotification(NotificationCenter.CSAccountManagerNearestDriver, notificationString);
        }
        return notification;
    }

    /**
     * Needs a logged-in Client, since its id is read before sending. On success newClient replaces
     * Client as a whole. On failure the old Client stays. The callback gets whichever is current,
     * with the request's error.
     */
    public void updateClientAccount(final Client newClient, final ObjectCallback completionBlock) {
        SQUpdateClient request = new SQUpdateClient(AppSettings.getDefaultContext());
        request.Start(this.Client.id_client, newClient, new SQResult() {
            @Override
            public void onComplete() {
                if (request.errorString.equals(SQError.NoErr)) {
                    AccountManager.this.Client = newClient;
                }
                if (completionBlock != null) {
                    completionBlock.onComplete(AccountManager.this.Client, request.errorString);
                }
            }
        });
    }

    /**
     * Makes sure a valid voucher is primary. An active, valid voucher is left alone. With no
     * active voucher, or an invalid active one, the first valid voucher is made primary. For
     * example, [V1 active but invalid, V2 valid]: the loop records V1, then sets firstValid to V2
     * and breaks, so V2 becomes primary. If nothing is valid, nothing changes.
     */
    public void checkActiveVoucher(){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        Voucher activeVoucher = null;
        Voucher firstValidVoucher = null;
        for (Voucher someVoucher : vouchers){

            // An active voucher that is also valid ends the search at once. An invalid active one
            // keeps the loop going in search of a valid replacement.
            if (someVoucher.active_local.equals(1)) {
                activeVoucher = someVoucher;
                if (activeVoucher.isValidVoucher()) {
                    break;
                }
            }
            if (someVoucher.isValidVoucher() && firstValidVoucher == null){
                firstValidVoucher = someVoucher;
                if (activeVoucher != null){
                    break;
                }
            }
        }

        if (activeVoucher == null || activeVoucher.isValidVoucher()) {
            if (activeVoucher == null && firstValidVoucher != null){
                AccountManager.getInstance().setPrimaryVoucher(firstValidVoucher);
            }
        } else if (firstValidVoucher != null){
            AccountManager.getInstance().setPrimaryVoucher(firstValidVoucher);
        }
    }
    /**
     * Loads the stored list, clears the active flag on every voucher, and marks targetVoucher
     * active. A stored voucher with the same code (the last one, since the loop does not break)
     * gives its local discount and uses to the target, and the target takes its place. Otherwise
     * the target is appended. For example, stored [A with 2 uses, B] and target A' give [A' active
     * with 2 uses, B inactive]. The list is saved and returned.
     */
    public ArrayList<Voucher> setPrimaryVoucher(Voucher targetVoucher){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        Voucher duplicate = null;
        for(Voucher voucher : vouchers){
            voucher.active_local = 0;
            if (voucher.code.equals(targetVoucher.code)){
                duplicate = voucher;
            }
        }

        targetVoucher.active_local = 1;
        if (duplicate != null){
            targetVoucher.discount_local = duplicate.discount_local;
            targetVoucher.uses_local = duplicate.uses_local;
            vouchers.set(vouchers.indexOf(duplicate), targetVoucher);
        } else {
            vouchers.add(targetVoucher);
        }
        DefaultsManager.setVouchers(vouchers);
        return vouchers;
    }

    /**
     * Reads storage on each call and returns the first voucher whose active_local equals 1, or
     * null.
     */
    public Voucher getActiveVoucher(){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        for(Voucher voucher : vouchers){
            if(voucher.active_local.equals(1)){
                return voucher;
            }
        }
        return null;
    }
    /**
     * Matches by code, and only the first match changes: it loses primary status and gets status
     * "0". The list is written back even when nothing matched.
     */
    public void deactivateVoucher(Voucher voucher){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        for(Voucher someVoucher : vouchers){
            if (voucher.code.equals(someVoucher.code)){
                someVoucher.active_local = 0;
                someVoucher.status = "0";
                break;
            }
        }
        DefaultsManager.setVouchers(vouchers);
    }
    /**
     * Restores status "1" but also clears active_local, so the voucher is usable again without
     * being primary. Only setPrimaryVoucher sets active_local to 1.
     */
    public void reactivateVoucher(Voucher voucher){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        for(Voucher someVoucher : vouchers){
            if (voucher.code.equals(someVoucher.code)){
                someVoucher.active_local = 0;
                someVoucher.status = "1";
                break;
            }
        }
        DefaultsManager.setVouchers(vouchers);
    }
    /**
     * Called once per use of a voucher, matched by id_voucher; it clears active_local, so the
     * voucher stops being primary. For example, discount "2.50" on discount_local 1.0 with 0 uses
     * gives 3.5 and 1 use. An unparsable discount still counts the use but leaves the total as it
     * was.
     */
    public void incrementUsesForVoucherWithID(String id_voucher, String discount){
        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();
        for(Voucher someVoucher : vouchers){
            if (someVoucher.id_voucher.equals(id_voucher)){
                someVoucher.active_local = 0;
                someVoucher.uses_local ++;
                try {
                    someVoucher.discount_local += Double.parseDouble(discount);
                }
                catch (Exception e){}
                break;
            }
        }
        DefaultsManager.setVouchers(vouchers);
    }

    /**
     * Posts to the booking's pir path with no body. A failure gets the localized "cannot send
     * notification" line before the server error, and success stays NoErr.
     */
    public void readyForPickup(final Booking_Obj bookingObj, final StringCallback completion) {

        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.POST);
        serverQuery.SetPath("client/pir/" + bookingObj.Booking.id_booking);
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                if (!serverQuery.errorString.equals(SQError.NoErr)) {
                    serverQuery.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_send_notification) + "\n" + serverQuery.errorString;
                }

                if (completion != null) {
                    completion.onComplete(serverQuery.errorString);
                }
            }
        });
        serverQuery.Start();
    }

    /**
     * Fetches one booking for the logged-in Client, so Client must be set, and opens the rating
     * dialog for it. A null id, a failed fetch or an empty result ends silently, with no dialog or
     * message.
     */
    public void rateJourneyForBooking(String id_booking) {

        if(id_booking != null) {

            SQGetBookings getBookings = new SQGetBookings(AppSettings.getDefaultContext());
            ArrayList<String> bookingIDs = new ArrayList<String>();
            bookingIDs.add(id_booking);

            getBookings.StartFetchingBookingsWithIDs(this.Client.id_client, bookingIDs, new SQResult() {
                @Override
                public void onComplete() {
                    if (getBookings.errorString.equals(SQError.NoErr) && getBookings.bookings.size() > 0) {
                        Booking_Obj targetBooking = getBookings.bookings.get(0);
                        AccountManager.this.rateJourneyForBooking(targetBooking);
                    }
                }
            });
        }
    }

    /**
     * Builds the review dialog on the default activity, which must be available. On submit it
     * reads the comment and both rating bars and sends the review through addReview, showing a
     * success or warning message. bookingObj must have both Booking and Driver set at submit time.
     * Cancel only closes the dialog.
     */
    public void rateJourneyForBooking(final Booking_Obj bookingObj) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AppSettings.getDefaultActivity());
        LayoutInflater inflater = AppSettings.getDefaultActivity().getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.add_review_layout, null);
        builder.setView(dialogLayout).setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The views are looked up through the clicked dialog, whose content is the
                // inflated layout.
                Dialog d = (Dialog) dialog;
                EditText editText = (EditText) d.findViewById(R.id.clientReviewEditText);
                RatingBar driverRatingBar = (RatingBar) d.findViewById(R.id.driverReviewRatingBar);
                RatingBar experienceRatingBar = (RatingBar) d.findViewById(R.id.overallExperienceRatingBar);

                DriverRating someRating = new DriverRating();
                someRating.id_booking = bookingObj.Booking.id_booking;
                someRating.id_client = AccountManager.getInstance().Client.id_client;
                someRating.id_driver = bookingObj.Driver.id_driver;
                someRating.feed_back = editText.getText().toString();
                // Bar values are doubled and sent as text. For example, 3.5 stars becomes "7.0",
                // and an empty bar becomes "0.0".
                someRating.driver_rating = "" + driverRatingBar.getRating() * 2.00;
                someRating.service_rating = "" + experienceRatingBar.getRating() * 2.00;

                AccountManager.getInstance().addReview(someRating, new MapCallback() {
                    @Override
                    public void onComplete(String errorString, Map results) {
                        if (errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rating_saved));
                        } else {
                            GlobalNotifier.displayWarningMessage(errorString);
                        }
                    }
                });
            }
        }).setNegativeButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The labels are set from localized strings on the inflated layout before the dialog is
        // created, overriding the layout's own texts.
        TextView commentLabel = (TextView) dialogLayout.findViewById(R.id.writeCommentLabel);
        TextView experienceLabel = (TextView) dialogLayout.findViewById(R.id.overallExperienceLabel);
        TextView driverLabel = (TextView) dialogLayout.findViewById(R.id.driverLabel);
        commentLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.additional_information));
        experienceLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.overall_experience));
        driverLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.driver));

        AlertDialog dialog = builder.create();
        dialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.overall_experience));
        dialog.show();
    }

    /**
     * completionBlock is called without a null check, so it must be given. It gets the request's
     * error and a null map.
     */
    public void addReview(DriverRating driverRating, final MapCallback completionBlock){
        final SQPostReview request = new SQPostReview(AppSettings.getDefaultContext());
        request.Start(driverRating, new SQResult() {
            @Override
            public void onComplete() {
                completionBlock.onComplete(request.errorString, null);
            }
        });
    }

    /**
     * Encrypts the card first. If encryption returns null, no request is sent and the callback
     * gets a failure message with a null card. On success the server's card and client ids are
     * copied into the caller's object, which becomes the cached card. The callback gets that same
     * object even on failure, with its ids unchanged.
     */
    public void updateCreditCard(final CardDetails cardDetails, final ObjectCallback completionBlock) {
        SCCardDetails encryptedCard = EncryptionManager.encryptCard(cardDetails);
        if (encryptedCard != null) {
            final SQUpdateCardDetails updateCardDetails = new SQUpdateCardDetails(AppSettings.getDefaultContext());
            updateCardDetails.Start(encryptedCard, new SQResult() {
                @Override
                public void onComplete() {
                    if (updateCardDetails.errorString.equals(SQError.NoErr)) {
                        cardDetails.id_card = updateCardDetails.updatedCard.id_card;
                        cardDetails.id_client = updateCardDetails.updatedCard.id_client;
                        AccountManager.this.CardDetails = cardDetails;
                    }
                    if (completionBlock != null) {
                        completionBlock.onComplete(cardDetails, updateCardDetails.errorString);
                    }
                }
            });
        } else if (completionBlock != null) {
            completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
        }
    }

    /**
     * Same shape as updateCreditCard, but it creates a new card and reads the ids from savedCard.
     * Login's card setup path uses it.
     */
    public void saveCreditCard(final CardDetails cardDetails, final ObjectCallback completionBlock) {
        SCCardDetails encryptedCard = EncryptionManager.encryptCard(cardDetails);

        if (encryptedCard != null) {
            final SQPostCardDetails postCardDetails = new SQPostCardDetails(AppSettings.getDefaultContext());
            postCardDetails.Start(encryptedCard, new SQResult() {
                @Override
                public void onComplete() {
                    if (postCardDetails.errorString.equals(SQError.NoErr)) {
                        cardDetails.id_card = postCardDetails.savedCard.id_card;
                        cardDetails.id_client = postCardDetails.savedCard.id_client;
                        AccountManager.this.CardDetails = cardDetails;
                    }
                    if (completionBlock != null) {
                        completionBlock.onComplete(cardDetails, postCardDetails.errorString);
                    }
                }
            });
        }
        else if (completionBlock != null) {
            completionBlock.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
        }
    }

    /**
     * Needs a logged-in Client. A successful fetch whose card cannot be decrypted is turned into a
     * failure, so callers see an error together with a null card. A failed fetch leaves the cached
     * card as it was.
     */
    public void getCreditCard(final ObjectCallback completionBlock){

        final SQGetCardDetails getCardDetails = new SQGetCardDetails(AppSettings.getDefaultContext());
        getCardDetails.Start(this.Client.id_client, new SQResult() {
            @Override
            public void onComplete() {
                CardDetails cardDetails = null;
                if (getCardDetails.errorString.equals(SQError.NoErr)) {
                    cardDetails = EncryptionManager.decryptCard(getCardDetails.card);
                    if(cardDetails != null){
                        AccountManager.this.CardDetails = cardDetails;
                    }
                    else {
                        getCardDetails.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_credit_card_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (completionBlock != null) {
                    completionBlock.onComplete(cardDetails, getCardDetails.errorString);
                }
            }
        });
    }

    /**
     * Deletes a card in stages built as callbacks and run in order. The feature must be enabled,
     * or the callback gets a refusal. A confirmation dialog appears when a card is required for
     * login or booking. An optional active-booking check follows, then the delete request itself.
     * Every refusal, cancel or result is reported through the optional completionBlock.
     */
    public void deleteCreditCard(final String id_card, final StringCallback completionBlock) {
        if(AppSettings.getInstance().CSCreditCardDeletionEnabled) {

            final SQResult continueDeletion = new SQResult() {
                @Override
                public void onComplete() {

                    final SQResult deleteCard = new SQResult() {
                        @Override
                        public void onComplete() {

                            final SQDeleteCardDetails deleteCardDetails = new SQDeleteCardDetails(AppSettings.getDefaultContext());
                            deleteCardDetails.Start(id_card, new SQResult() {
                                @Override
                                public void onComplete() {
                                    // The cached card is dropped once the delete request succeeds.
                                    // If login requires a card, the client is logged out as well,
                                    // since the account no longer meets that rule.
                                    if (deleteCardDetails.errorString.equals(SQError.NoErr)) AccountManager.this.CardDetails = null;
                                    if (AppSettings.getInstance().CSLoginRequiresCreditCard && deleteCardDetails.errorString.equals(SQError.NoErr)) {
                                        AccountManager.this.logoutClient();
                                    }
                                    if (completionBlock != null) {
                                        completionBlock.onComplete(deleteCardDetails.errorString);
                                    }
                                }
                            });
                        }
                    };

                    // Any booking in one of these active statuses blocks deletion. A failed
                    // booking fetch also blocks it, with an unexpected-error message, so a card is
                    // never deleted without the check completing.
                    if (AppSettings.getInstance().CSCreditCardDeletionChecksActiveBookings) {

                        ArrayList activeStatuses = new ArrayList() {{
                            add(CSBookingStatus.Unallocated);
                            add(CSBookingStatus.Allocated);
                            add(CSBookingStatus.PreAllocated);
                            add(CSBookingStatus.Confirmed);
                            add(CSBookingStatus.DOW);
                            add(CSBookingStatus.DAP);
                            add(CSBookingStatus.POB);
                        }};
                        final SQGetBookings getBookings = new SQGetBookings(AppSettings.getDefaultContext());
                        // Needs a logged-in Client, whose id limits the booking search to this
                        // account.
                        getBookings.StartFetchingBookingsWithStatuses(AccountManager.this.Client.id_client, activeStatuses, new SQResult() {
                            @Override
                            public void onComplete() {
                                if (!getBookings.errorString.equals(SQError.NoErr)) {
                                    if (completionBlock != null) {
                                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sorry_you_cannot_delete_card) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                    }
                                } else if (getBookings.bookings.size() > 0) {
                                    if (completionBlock != null) {
                                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.sorry_you_cannot_delete_card) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.try_again_after_bookings_are_completed));
                                    }
                                } else {
                                    deleteCard.onComplete();
                                }
                            }
                        });
                    } else {

                        deleteCard.onComplete();
                    }
                }
            };

            if (AppSettings.getInstance().CSLoginRequiresCreditCard || AppSettings.getInstance().CSBookRequiresCreditCard) {
                String title = LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card);
                final String deleteTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.delete);
                final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);
                String message = "";
                // When both login and booking require a card, the login message is shown.
                if (AppSettings.getInstance().CSLoginRequiresCreditCard) {
                    message = LocalizationManager.getLocalizedStringCapitalized(R.string.login_requires_credit_card) + "\n" + LocalizationManager.getLocalizedStringCapitalized(R.string.you_can_always_re_enter_them_later);
                } else if (AppSettings.getInstance().CSBookRequiresCreditCard) {
                    message = LocalizationManager.getLocalizedStringCapitalized(R.string.book_requires_credit_card) + "\n" + LocalizationManager.getLocalizedStringCapitalized(R.string.you_can_always_re_enter_them_later);
                }

                GlobalNotifier.displayMultiDialog(title, message, deleteTitle, cancelTitle, null, new MultiDialogCallback() {
                    @Override
                    public void onComplete(String selectedTitle, List fieldsData) {
                        // Deletion goes ahead only when the chosen title equals the delete text.
                        // Any other choice reports a cancel message.
                        if (selectedTitle.equals(deleteTitle)) {
                            continueDeletion.onComplete();
                        } else if (completionBlock != null) {
                            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalized(R.string.you_canceled));
                        }
                    }
                }, AppSettings.getDefaultContext());
            } else {
                continueDeletion.onComplete();
            }
        }
        else if(completionBlock != null){
            completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalized(R.string.sorry_you_cannot_delete_card));
        }
    }

    /**
     * Fetches the terms page and passes its records.content to the callback. The content is an
     * empty string when the request fails or the field is absent. The callback also gets the
     * error, so an empty string with NoErr means the server sent no content.
     */
    public void getTermsAndConditions(final ObjectCallback callback) {

        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.GET);
        serverQuery.SetPath("page/terms");
        serverQuery.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                String content = "";

                if (serverQuery.errorString.equals(SQError.NoErr)) {
                    JSONObject records = serverQuery.serverResponse.optJSONObject("records");
                    if (records != null) {
                        content = records.optString("content", "");
                    }
                }
                if (callback != null) {
                    callback.onComplete(content, serverQuery.errorString);
                }
            }
        });
        serverQuery.Start();
    }
}
