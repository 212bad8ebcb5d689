/*
 * Keeps one shared instance that receives JSON socket messages, checks them against notification
 * templates loaded from the server, and sends screen, SMS and email notifications back through
 * server requests. getNotificationTemplates must fill the template list first; until then every
 * template lookup returns null, so incoming screen messages are dropped and outgoing notifications
 * are not sent. A driver-assignment wait state lives in the adAlert fields.
 * fetchADBookingDriverForBooking opens it, handleSocketMessage buffers messages while the booking
 * has no id, and updateADBooking replays them. The wait closes through the stored
 * BookingConfirmedCallback on acceptance, when every notified driver declines, or when no drivers
 * were notified.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.BookingConfirmedCallback;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.SNotification;
import driver.insoftdev.androidpassenger.model.SocketNotification;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetNotificationTemplates;
import driver.insoftdev.androidpassenger.serverQuery.SQPostEmailNotification;
import driver.insoftdev.androidpassenger.serverQuery.SQPostSMSNotification;
import driver.insoftdev.androidpassenger.serverQuery.SQPostScreenNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a singleton: the private constructor runs once, from the static INSTANCE initializer,
 * and any other caller reaches it through getInstance or INSTANCE.
 */
public class SNotificationManager {

    /**
     * Set by notificationManagerDidConnect. Its application context is used to build the system
     * notification shown while the app is in the background.
     */
    private static ApplicationService serviceInstance = null;

    /**
     * Becomes true on the first connect and goes back to false in onLogout, so it marks whether a
     * connection happened during the current login.
     */
    private boolean wasConnectedBefore = false;

    /**
     * Replaced as a whole by getNotificationTemplates, from the server or from the cached file,
     * and searched by getNotificationTemplate. It starts as the empty list made in init.
     */
    public ArrayList<NotificationTemplate> notificationsTemplates;

    /**
     * Created eagerly when the class loads. While this initializer runs, INSTANCE is still null,
     * so the constructor's guard passes exactly once.
     */
    public static SNotificationManager INSTANCE = new SNotificationManager();

    private boolean isConnected;

    public boolean isConnected() { return isConnected; }

    /**
     * Throws if INSTANCE is already set, so no second instance can be made through this
     * constructor after class initialisation.
     */
    private SNotificationManager() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        init();
    }

    public static SNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Clears the connection flag and the template list, then registers the login and logout
     * receivers. Each further call registers one more pair of receivers.
     */
    public void init() {
        isConnected = false;
        notificationsTemplates = new ArrayList<>();
        setNotificationListeners();
    }

    /**
     * On success, stores the downloaded templates and writes them as JSON under a fixed file key.
     * On failure, falls back to that cached copy and warns the user only when no cache exists. The
     * callback is always invoked once, after either branch.
     */
    public void getNotificationTemplates(final SQResult callback) {
        final SQGetNotificationTemplates request = new SQGetNotificationTemplates(AppSettings.getDefaultContext());
        request.Start(new SQResult() {
            @Override
            public void onComplete() {
                // The request reports success by setting errorString to SQError.NoErr, not through
                // an exception.
                if (request.errorString.equals(SQError.NoErr)) {
                    notificationsTemplates = request.templates;
                    // Write notification templates to a file
                    DefaultsManager.writeUserStringToFile(Utilities.objectToJsonString(notificationsTemplates),
                            "CSDefaultSocketNotificationTemplates");
                }
                else {
                    // Read notification templates from file
                    String templatesString = DefaultsManager.readUserStringFromFile("CSDefaultSocketNotificationTemplates");
                    // A null string means nothing was ever saved under this key, which is the only
                    // case where the user is warned.
                    if (templatesString != null) {
                        try {
                            Gson gson = new Gson();
                            // The TypeToken carries the generic element type that Gson cannot get
                            // from the erased ArrayList class. A parse failure is swallowed and
                            // keeps whatever list was there before.
                            notificationsTemplates = gson.fromJson(templatesString, new TypeToken<ArrayList<NotificationTemplate>>(){}.getType());
                        } catch (Exception exc) {}
                    }
                    else {
                        // Shows the request's error text followed by a localized notice, and
                        // leaves the template list unchanged.
                        GlobalNotifier.displayWarningMessage(request.errorString + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.relog_notice_nonotification_templates));
                    }
                }
                // Runs whether or not templates were obtained, so callers continue even when the
                // list is still empty.
                callback.onComplete();
            }
        });
    }

    /**
     * Stores the service and marks the connection, then broadcasts the connected notification to
     * listeners on every call.
     */
    public void notificationManagerDidConnect(ApplicationService instance) {
        serviceInstance         = instance;
        isConnected             = true;
        NotificationCenter.postNotification(NotificationCenter.CSNotificationSocketIOConnected);
        if (!wasConnectedBefore) {
            wasConnectedBefore = true;
        }
    }

    /**
     * Broadcasts the disconnect only when moving from connected to disconnected, so repeated calls
     * post it once.
     */
    public void notificationManagerDidDisconect() {
        if (isConnected) {
            NotificationCenter.postNotification(NotificationCenter.CSNotificationSocketIODisconected);
        }
        isConnected = false;
    }

    /**
     * Both handleSocketMessage overloads pass raw text here, and the body is empty.
     */
    public void logSocketMessage(String messageString) {

    }

    /**
     * Parses the raw socket text and hands it to the JSON overload. Any exception, whether a parse
     * error or one thrown during handling, ends up here and sends the raw text to
     * logSocketMessage.
     */
    public void handleSocketMessage(String message) {
        try {
            handleSocketMessage(new JSONObject(message));
        } catch (Exception exc) {
            logSocketMessage(message);
        }
    }

    /**
     * Returns the first template whose name and type both match exactly, or null. Incoming message
     * names are lowercased before this lookup, so such messages can only match templates whose
     * template_name is lowercase.
     */
    public NotificationTemplate getNotificationTemplate(String name, String type) {
        for (NotificationTemplate template: notificationsTemplates) {
            if (template.template_name.equals(name) && template.notification_type.equals(type)) {
                return template;
            }
        }
        return null;
    }

    /**
     * The booking waiting for driver assignment. While its Booking.id_booking is null,
     * assignment-related messages are buffered instead of compared.
     */
    public Booking_Obj adAlertBooking;
    /**
     * Completion for the assignment wait. It is called at most once per wait and then set to null
     * together with adAlertBooking, which ends the wait.
     */
    public BookingConfirmedCallback NotificationManagerGotAdMessage;
    /**
     * Holds messages that arrive before the booking has an id. It is created by
     * fetchADBookingDriverForBooking and emptied after filterADBucket replays it.
     */
    private ArrayList<JSONObject> adAlertBucket;
    /**
     * Number of drivers the job went to, taken from the length of the DriverToCar array in the
     * matching SendJobAD message.
     */
    private int adAlertDriversCount;
    /**
     * Number of matching decline messages received so far. When it reaches adAlertDriversCount,
     * the wait ends as a failure.
     */
    private int adAlertDriversCurrent;

    /**
     * Expects {"name": ..., "args": {"message": ..., "params": {...}}}. Messages without a name or
     * without args are discarded. After that, the lowercased name chooses one of three paths: a
     * monitoring list update, a SendJobAD driver count while an assignment wait is open, or the
     * template-driven screen handling.
     */
    public void handleSocketMessage(JSONObject notification) {
        logSocketMessage(notification.toString());
        Log.i("NotificationManager: ", notification.toString());
        String name;
        try {
            // Lowercased here, so every later comparison with template constants and template
            // names is against the lowercase form.
            name = notification.getString("name").toLowerCase();
        } catch (Exception exc) {
            return; // the message doesn't have a name, just discard :)
        }
        JSONObject args;
        try {
            args = notification.getJSONObject("args");
        } catch (Exception exc) {
            return; // the message doesn't have args in it
        }
        String message;
        try {
            message = args.getString("message");
        } catch (Exception exc) {
            // Executed when notification doesn't have message to show/display/say specified in the server side notification request
            message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_read_notification_notifiy_support_team);
        }
        // Stays null when args has no params object. The monitoring call then receives null, and
        // later lookups through getParam return null.
        JSONObject params = null;
        try {
            params = args.getJSONObject("params");
        } catch (Exception exc) {

        }
        // Stays NoErr unless parsing the template's req_params or reading id_client throws. Only
        // then is the screen path skipped.
        String errorString = SQError.NoErr;
        // Check if this notification needs processing on the app
        if (name.equals("monitoring")) { // Monitoring notification
            // Notify local device of changes to the monitored list
            AccountManager.getInstance().monitoringListUpdated(params);
        } else if (name.equals(NotificationTemplate.SendJobAD) && NotificationManagerGotAdMessage != null && adAlertBooking!=null) {
            // Add notification to buffer if call to start tracking hasn't been called
            if (adAlertBooking.Booking.id_booking == null) {
                // Buffered because the booking id is not known yet. updateADBooking replays it
                // once the id is set.
                adAlertBucket.add(notification);
            } else { // Make sense to check if this is the booking our current driver is waiting for an assignment
                try {
                    // optJSONObject returns null when Booking is missing, so the chained call
                    // throws. The catch below swallows this and ignores the message.
                    String id_client = params.optJSONObject("Booking").optString("id_client", "");
                    String id_booking = params.optJSONObject("Booking").optString("id_booking", "");
                    if (id_client.equals(adAlertBooking.Booking.id_client) && id_booking.equals(adAlertBooking.Booking.id_booking)) { // Booking for this client and this booking
                        // Store the nr of drivers the notification was sent to
                        adAlertDriversCount = params.getJSONArray("DriverToCar").length();
                        // No driver received the job, so the wait fails at once with the localized
                        // no-driver message.
                        if (adAlertDriversCount == 0) {
                            // No drivers to notify
                            NotificationManagerGotAdMessage.onComplete(false,LocalizationManager.getLocalizedString(R.string.no_driver_found),null);
                            // Clearing both fields makes isADListening false and stops later
                            // messages from reaching this callback.
                            NotificationManagerGotAdMessage = null;
                            adAlertBooking = null;
                        }
                    }
                } catch (Exception exc) {
                    // No known id_booking / id_client specified in notification
                }
            }
        } else { // Screen notification
            // Only messages whose lowercased name matches a screen template go further; all others
            // are ignored.
            NotificationTemplate notificationTemplate = getNotificationTemplate(name, "screen");
            if (notificationTemplate != null) {
                // A message goes on if the template targets this application type, or if it is one
                // of the listed assignment and status names, which are processed even when not
                // addressed to this app.
                if (notificationTemplate.to.contains(AppSettings.CSApplicationType)
                        || name.equals(NotificationTemplate.ScreenDecline)
                        || name.equals(NotificationTemplate.ScreenAccept)
                        || name.equals(NotificationTemplate.ScreenDOW)
                        || name.equals(NotificationTemplate.ScreenDAP)
                        || name.equals(NotificationTemplate.ScreenPOB)) { // notification is for this app / Screen notificaton references an id on which 'rece event' logic is based
                    JSONObject requiredParam = null;
                    String id_client = null;
                    // Get req_params for notification
                    try {
                        // req_params maps object names to ordered arrays of field names, for
                        // example {"Booking":["id_booking","id_client"]}. getParam uses the
                        // position in that array to find the value in params.
                        requiredParam = new JSONObject(notificationTemplate.req_params);
                        // Concatenating with "" turns a missing value into the string "null", so
                        // after this line id_client is only null if an exception was thrown first.
                        id_client = "" + getParam("id_client", "Booking", params, requiredParam);
                    } catch (Exception exc) {
                        errorString = exc.getLocalizedMessage();
                    }
                    if (errorString.equals(SQError.NoErr) && id_client != null) {
                        // Decline messages count toward the assignment wait and are never shown to
                        // the user.
                        if (name.equals(NotificationTemplate.ScreenDecline)) { // NOTIFICATION ON DECLINE ATTEMPT TO RECEIVE PUSH MESSAGE
                            // Add notification to buffer if call to start tracking hasn't been called
                            if (adAlertBooking != null && adAlertBooking.Booking.id_booking == null) {
                                adAlertBucket.add(notification);
                            } else { // Make sense to check if this is the booking our current driver is waiting for an assignment
                                // Only the booking id is compared here; the client id read above
                                // is used only for the null check.
                                String id_booking = "" + getParam("id_booking", "Booking", params, requiredParam);
                                if (adAlertBooking != null && id_booking.equals(adAlertBooking.Booking.id_booking)) { // Booking for this client and this booking
                                    // Count the drivers that declined
                                    adAlertDriversCurrent++;
                                    // Exact equality, so this fires once, when the last notified
                                    // driver declines.
                                    if (adAlertDriversCurrent == adAlertDriversCount) {
                                        // All notified drivers declined
                                        NotificationManagerGotAdMessage.onComplete(false, LocalizationManager.getLocalizedString(R.string.no_driver_found), null);
                                        NotificationManagerGotAdMessage = null;
                                        adAlertBooking = null;
                                    }
                                }
                            }
                        } else { // NOTIFICATIONS AFTER A RECEIVE EVENT NOTIFICATION HAS BEEN SENT
                            // Messages for other clients, or those arriving when no client id is
                            // loaded, stop here.
                            if (id_client != null && AccountManager.getInstance().Client.id_client != null && id_client.equals(AccountManager.getInstance().Client.id_client) && errorString.equals(SQError.NoErr)) {
                                boolean shouldDisplayMessage = true;
                                boolean shouldDisplayLocalNotification = true;
                                // Accept, confirm and the three status names can settle an open
                                // assignment wait before the status handling below.
                                if (name.equals(NotificationTemplate.ScreenAccept) ||
                                        name.equals(NotificationTemplate.ScreenConfirm) ||
                                        name.equals(NotificationTemplate.ScreenDOW) ||
                                        name.equals(NotificationTemplate.ScreenDAP) ||
                                        name.equals(NotificationTemplate.ScreenPOB)) {

                                    // Only matters while an assignment wait is open; otherwise
                                    // these messages go straight to status handling and display.
                                    if (NotificationManagerGotAdMessage != null) {
                                        // Add notification to buffer if call to start tracking hasn't been called
                                        Object id_booking_object = getParam("id_booking", "Booking", params, requiredParam);
                                        // Without a booking id, the whole message is dropped,
                                        // including status handling and display.
                                        if (id_booking_object == null) return;
                                        String id_booking = String.valueOf(id_booking_object);

                                        // If adAlertBooking is already null here, the else branch
                                        // is taken.
                                        if (adAlertBooking != null && adAlertBooking.Booking.id_booking == null) { // Booking object is not yet asigned in app so we cant check
                                            adAlertBucket.add(notification);
                                        } else { // Need to check if this is the booking our current driver is waiting for an assignment
                                            // A match means a driver took the awaited booking.
                                            if (id_booking.equals(adAlertBooking.Booking.id_booking)) { // Booking for this client and this booking
                                                String id_driver_to_car = null;
                                                Object id_driver_to_car_object = getParam("id_driver_to_car", "Booking", params, requiredParam);
                                                // The driver-to-car id is optional; null is passed
                                                // on when the message does not carry it.
                                                if (id_driver_to_car_object != null) id_driver_to_car = String.valueOf(id_driver_to_car_object);

                                                // Reports success with the server's message text,
                                                // then clears the wait so the callback cannot fire
                                                // again.
                                                NotificationManagerGotAdMessage.onComplete(true, message, id_driver_to_car);
                                                NotificationManagerGotAdMessage = null;
                                                adAlertBooking = null;
                                            }
                                        }
                                    }
                                }
                                // Booking status notifications
                                if (name.equals(NotificationTemplate.ScreenDOW) || name.equals(NotificationTemplate.ScreenDAP) || name.equals(NotificationTemplate.ScreenPOB) || name.equals(NotificationTemplate.ScreenDone)) {
                                    String id_booking = "" + getParam("id_booking", "Booking", params, requiredParam);
                                    bookingReceivedNotification(id_booking, name);
                                } else if (name.equals(NotificationTemplate.ScreenDAPETAReqestDriver)) {
                                    // The driver asked for the passenger's ETA. A minimal booking
                                    // carrying only the three ids is built, and the ETA response
                                    // is sent back, which opens the time picker in
                                    // postScreenNotification.
                                    String id_booking = "" + getParam("id_booking", "Booking", params, requiredParam);
                                    final Booking_Obj tempBooking = new Booking_Obj();
                                    tempBooking.Booking.id_booking = id_booking;
                                    tempBooking.Booking.id_driver_to_car = "" + getParam("id_driver_to_car", "Booking", params, requiredParam);
                                    tempBooking.Booking.id_client = "" + getParam("id_client", "Booking", params, requiredParam);
                                    postScreenNotification(NotificationTemplate.ScreenDAPETAResponsePassenger, new ArrayList<Booking_Obj>() {{ add(tempBooking); }});
                                }

                                // FOR SPECIAL PARAMS
                                if (params.optJSONArray("Special") != null) {
                                    JSONArray specialArray = null;
                                    try {
                                        specialArray = params.getJSONArray("Special");
                                    } catch (Exception exc) {
                                    }
                                    for (int i = 0; i < specialArray.length(); i++) {
                                        try {
                                            message = message.replace("**special_param_" + (i + 1) + "**", specialArray.getString(i));
                                        } catch (Exception exc) {
                                        }
                                    }
                                }
                                // Placeholders left over become "unknown". For example, with one
                                // Special value, "**special_param_2**" becomes "unknown". The
                                // pattern matches a single digit only.
                                message = message.replaceAll("\\*\\*special_param_[0-9]\\*\\*", "unknown");

                                // Display notification to user
                                if (shouldDisplayMessage && notificationTemplate.to.contains(AppSettings.CSApplicationType)) {
                                    GlobalNotifier.displayInfoMessage(message);
                                    SMTextToSpeech.say(message);
                                    // The app shows an on-screen message and reads it aloud in all
                                    // cases; it adds a system notification only while in the
                                    // background.
                                    if (AppSettings.appInBackground && shouldDisplayLocalNotification) {
                                        GlobalNotifier.createLocalNotificationWithText(message, serviceInstance.getApplicationContext(), GlobalNotifier.PLAYBACK_ONE_LOOP);
                                    }
                                    // Records the shown text, the time it arrived and the booking
                                    // id, which is "null" when absent, for the notifier and for
                                    // broadcast listeners.
                                    SocketNotification socketNotification = new SocketNotification();
                                    Date currentTime = new Date();
                                    socketNotification.dateFired = currentTime;
                                    socketNotification.message = message;
                                    socketNotification.id_booking = "" + getParam("id_booking", "Booking", params, requiredParam);
                                    try {
                                        GlobalNotifier.getInstance().onSocketNotification(socketNotification);
                                        // Sent to listeners as a Gson JSON string. Failures in
                                        // either call are swallowed, so display has already
                                        // happened regardless.
                                        NotificationCenter.postNotificationWithJsonString(NotificationCenter.CSNotificationManagerNewNotification,null,new Gson().toJson(socketNotification));
                                    } catch (Exception exc) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the position of paramName in the template's array for objectName and returns the value
     * at that same position in the message's array. For example, template
     * {"Booking":["id_booking","id_client"]} and params {"Booking":[55,12]} give 12 for id_client.
     * Returns null when the name is absent or any JSON access fails.
     */
    private Object getParam(String paramName, String objectName, JSONObject paramsSource, JSONObject paramTemplate) {
        Object object = null;
        int index = -1;
        try {
            JSONArray array = paramTemplate.getJSONArray(objectName);
            for (int i = 0; i < array.length(); i++) {
                String someParamName = array.getString(i);
                if (someParamName.equals(paramName)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                object = paramsSource.getJSONArray(objectName).get(index);
            }
        } catch (Exception exc) {

        }
        return object;
    }
    
    /**
     * Sends the screen, SMS and two email notifications for new bookings. The second email
     * template is addressed to the company, not the passenger.
     */
    public void postNewBookingNotifications(ArrayList<Booking_Obj> bookings) {
        getInstance().postScreenNotification(NotificationTemplate.ScreenNew, bookings);
        getInstance().postSMSNotification(NotificationTemplate.SMSNewBooking, bookings);
        getInstance().postEmailNotification(NotificationTemplate.EmailNewBooking, bookings);
        getInstance().postEmailNotification(NotificationTemplate.EmailNewBookingFromClient, bookings);
    }

    /**
     * One SNotification instance is shared by every iteration, so each booking overwrites its
     * fields before it is sent. The ETA response defers the send until the picker returns, and
     * then sends that shared object.
     */
    public void postScreenNotification(String notificationType, final ArrayList<Booking_Obj> bookings) {
        final SNotification notification = new SNotification();
        final NotificationTemplate notificationTemplate = getNotificationTemplate(notificationType, "screen");

        if (notificationTemplate != null) {
            for (final Booking_Obj booking: bookings) {

                // Are we sending from an application we've got
                if (notificationTemplate.from.contains(AppSettings.CSApplicationType)
                        && notificationTemplate.enabled != 0) {
                    notification.template_name = notificationTemplate.template_name;
                    notification.template_type = notificationTemplate.template_type;

                    String errorString          = SQError.NoErr;
                    // Format the requirements in the string
                    JSONObject possibleDataSources = createNotificationDataSourcesForBooking(booking);
                    final JSONObject params = new JSONObject();
                    JSONObject requiredParams = null;
                    try {
                        // Malformed req_params becomes an empty object, so the notification is
                        // sent with no parameters.
                        requiredParams = new JSONObject(notificationTemplate.req_params);
                    } catch (Exception exc) {
                        requiredParams = new JSONObject();
                    }

                    // Build a new set of parameters for the notification
                    if (errorString.equals(SQError.NoErr)) {
                        // Add the id of the object of this template
                        JSONObject object = null;
                        try {
                            // If template_type is not one of the data-source keys, object stays
                            // null, and the next getInt throws. Both id attempts then fail and the
                            // send is abandoned.
                            object = possibleDataSources.getJSONObject(notificationTemplate.template_type);
                        } catch (Exception e) {
                            errorString = "Can't find id of template_type [" + notificationTemplate.template_type + "]";
                        }

                        // Add the id of this object type
                        try {
                            Integer id_object;
                            // DriverToCar uses id_driver_to_car; every other type uses "id_" plus
                            // the lowercased type, for example Booking gives id_booking.
                            if (notificationTemplate.template_type.equals("DriverToCar")) {
                                id_object = object.getInt("id_driver_to_car");
                            } else {
                                id_object = object.getInt("id_" + notificationTemplate.template_type.toLowerCase());
                            }
                            notification.id_object = id_object.toString();
                        } catch (Exception e1) {
                            errorString = "Can't find id of template_type [" + notificationTemplate.template_type + "]";
                        }
                        // Try just getting the id straight away
                        if (!errorString.equals(SQError.NoErr)) {
                            // Falls back to a plain "id" field before giving up on this booking.
                            try {
                                Integer id_object = object.getInt("id");
                                notification.id_object = id_object.toString();
                                errorString = SQError.NoErr;
                            } catch (Exception e2) {
                                errorString = "Can't find id of template_type [" + notificationTemplate.template_type + "]";
                            }
                        }

                        if (errorString.equals(SQError.NoErr)) {
                            // For each object named in req_params, collects that object's field
                            // values in the template's order. The receiver's getParam relies on
                            // this positional layout.
                            Iterator<String> keys = requiredParams.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // for the key, get the dictionary from the possible data sources
                                JSONObject sourceObject = null;
                                try {
                                    sourceObject = possibleDataSources.getJSONObject(key);
                                } catch (Exception e) {
                                    // Keys that do not name a data source contribute nothing to
                                    // params.
                                    continue;
                                }
                                // for the key, get an array of the required fields
                                ArrayList<String> paramsArray = new ArrayList<>();
                                ArrayList<String> requiredParamsArray = new ArrayList<>();
                                try {
                                    for (int i = 0; i < requiredParams.getJSONArray(key).length(); i++) requiredParamsArray.add(requiredParams.getJSONArray(key).getString(i));
                                } catch (Exception e) {

                                }
                                if (sourceObject != null && requiredParamsArray.size() > 0) {
                                    for (String param: requiredParamsArray) {
                                        try {
                                            // A missing field throws and is recorded as an empty
                                            // string. This keeps later values at their template
                                            // positions.
                                            String objectParam = sourceObject.getString(param);
                                            if (objectParam != null) {
                                                paramsArray.add(objectParam);
                                            } else {
                                                Log.w("NotificationManager", "Can't find req_param [" + param + "] for key [" + key + "]");
                                                paramsArray.add("");
                                            }
                                        } catch (Exception e) {
                                            Log.w("NotificationManager", "Can't find req_param [" + param + "] for key [" + key + "]");
                                            paramsArray.add("");
                                        }
                                    }
                                    try {
                                        // Stores the ordered values under the same key as in
                                        // req_params, for example "Booking": ["55","12"].
                                        params.put(key, new JSONArray(paramsArray));
                                    } catch (Exception exc) {
                                        errorString = exc.getLocalizedMessage();
                                    }
                                } else if (sourceObject == null) {
                                    Log.w("NotificationManager", "Invalid req_param key [" + key + "]");
                                } else if (requiredParamsArray == null) {
                                    Log.w("NotificationManager", "Invalid req_param array for key [" + key + "]");
                                }
                            }
                        }
                    }

                    // Special params (hardcoded)
                    if (errorString.equals(SQError.NoErr)) {
                        boolean hasSpecialParams = false;

                        // The ETA response needs a value chosen by the user, so sending is handed
                        // to the picker callback instead of happening here.
                        if (notification.template_name.toLowerCase().equals(NotificationTemplate.ScreenDAPETAResponsePassenger)) {
                            hasSpecialParams = true;

                            // Labels offered to the user. The first is a localized "less than"
                            // phrase followed by 2; the rest are bare numbers.
                            final ArrayList<String> timeArray = new ArrayList<>(Arrays.asList(
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.less_than) + " 2",
                                    "5",
                                    "10",
                                    "15",
                                    "20",
                                    "25"));
                            // Asynchronous: the notification is sent only after the picker reports
                            // a choice, not when this method returns.
                            GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.client_eta_pickup_location) + ":", timeArray, new MapCallback() {
                                @Override
                                public void onComplete(String errorString, Map resultMap) {
                                    String time = "unknown";
                                    // With no selected index in the result, the time stays
                                    // "unknown".
                                    if (resultMap.get("MapKeyIndex") != null) {
                                        int selectedIndex = (int) resultMap.get("MapKeyIndex");
                                        time = timeArray.get(selectedIndex);
                                    }
                                    try {
                                        ArrayList<String> someArray = new ArrayList<>();
                                        someArray.add(time);
                                        // A one-element Special array. The receiver substitutes it
                                        // into **special_param_1** of its message.
                                        params.put("Special", new JSONArray(someArray));
                                    } catch (Exception exc) {

                                    }
                                    notification.req_params = params;
                                    finalizePostingNotification(notification);
                                }
                            });
                        }

                        // Templates without special handling are sent immediately with the
                        // parameters built above.
                        if (!hasSpecialParams) {
                            notification.req_params = params;
                            finalizePostingNotification(notification);
                        }
                    } else {
                        Log.w("NotificationManager", "COULDN'T SEND NOTIFICATION, ERROR COMPOSING MESSAGE\n" + errorString);
                    }
                } else { // We aren't set to sending from this app or this notification is set to be send from web only
                    return;
                }
            }
        }
    }
    /**
     * Sends the composed screen notification to the server; the result is not passed to any
     * caller.
     */
    public void finalizePostingNotification(SNotification notification) {
        final SQPostScreenNotification request = new SQPostScreenNotification(AppSettings.getDefaultContext());
        request.Start(notification, new SQResult() {
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Same as the three-argument form, with no completion callback.
     */
    public void postSMSNotification(String notificationName, final ArrayList<Booking_Obj> bookings) {
        postSMSNotification(notificationName, bookings, null);
    }

    /**
     * Looks up the SMS template by the given name. A missing template reports a localized failure,
     * and a template whose enabled is not 1 reports NoErr without sending anything.
     */
    public void postSMSNotification(String notificationName, final ArrayList<Booking_Obj> bookings, final MapCallback completionBlock) {
        NotificationTemplate notificationTemplate = getNotificationTemplate(notificationName, "sms");
        if (notificationTemplate == null) {
            // Must have invalid notification name
            if (completionBlock != null) {
                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed)
                        + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_notification_template),
                        null);
            }
            return;
        } else if (notificationTemplate.enabled != 1) {
            // Execute callback with response: no error before returning
            if (completionBlock != null) completionBlock.onComplete(SQError.NoErr, null);
            return;
        }

        // With no bookings, the SMS goes to the logged-in client's mobile number and uses the
        // client id as the object id.
        if (bookings == null) { // Send to the logged in client
            SNotification notificationTemp = new SNotification();
            try {
                notificationTemp.template_name = notificationTemplate.template_name;
                notificationTemp.template_type = notificationTemplate.template_type;
                notificationTemp.id_object = AccountManager.getInstance().Client.id_client;
                notificationTemp.to = AccountManager.getInstance().Client.mobile_number;
            } catch (Exception exc) {
                if (completionBlock != null) {
                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.parse_requirements_failed), null);
                }
                return;
            }
            final SNotification notification = notificationTemp;
            final SQPostSMSNotification request = new SQPostSMSNotification(AppSettings.getDefaultContext());
            request.Start(notification, new SQResult() {
                @Override
                public void onComplete() {
                    // Passes the request's own error string, NoErr on success, to the caller.
                    if (completionBlock != null) completionBlock.onComplete(request.errorString, null);
                }
            });
        } else {
            // One request per booking, addressed to the passenger's mobile and keyed by the
            // booking id. The callback runs once for each completed request.
            for (final Booking_Obj booking: bookings) { // Send to the passenger of each booking
                SNotification notificationTemp = new SNotification();
                try {
                    notificationTemp.template_name = notificationTemplate.template_name;
                    notificationTemp.template_type = notificationTemplate.template_type;
                    notificationTemp.id_object = booking.Booking.id_booking;
                    notificationTemp.to = booking.Booking.passenger_mobile;
                } catch (Exception exc) {
                    if (completionBlock != null) {
                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.parse_requirements_failed), null);
                    }
                    // A failure stops the loop; requests already started still complete and call
                    // back.
                    return;
                }
                final SNotification notification = notificationTemp;
                final SQPostSMSNotification request = new SQPostSMSNotification(AppSettings.getDefaultContext());
                request.Start(notification, new SQResult() {
                    @Override
                    public void onComplete() {
                        if (completionBlock != null) completionBlock.onComplete(request.errorString, null);
                    }
                });
            }
        }
    }

    /**
     * Same as the three-argument form, with no completion callback.
     */
    public void postEmailNotification(String notificationName, final ArrayList<Booking_Obj> bookings) {
        postEmailNotification(notificationName, bookings, null);
    }

    /**
     * Same template checks as the SMS path, using the "email" type. Recipients are a JSON object
     * mapping each address to a display name.
     */
    public void postEmailNotification(String notificationName, final ArrayList<Booking_Obj> bookings, final MapCallback completionBlock) {
        NotificationTemplate notificationTemplate = getNotificationTemplate(notificationName, "email");
        if (notificationTemplate == null) {
            // Must have invalid notification name
            if (completionBlock != null) {
                completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_notification_template), null);
            }
            return;
        } else if (notificationTemplate.enabled != 1) {
            // Execute completion with no error
            if (completionBlock != null) {
                completionBlock.onComplete(SQError.NoErr,null);
            }
            return;
        }

        if (bookings != null) {
            for (final Booking_Obj booking : bookings) {
                // Check if booking has valid recipient address
                if (booking.Booking.passenger_email == null || booking.Booking.passenger_email.equals("")) {
                    // No valid email address: skip this booking
                    continue;
                }

                SNotification notificationTemp = new SNotification();
                try {
                    notificationTemp.template_name = notificationTemplate.template_name;
                    notificationTemp.template_type = notificationTemplate.template_type;
                    notificationTemp.id_object = booking.Booking.id_booking;
                    JSONObject toJson = new JSONObject();
                    // The new-booking-from-client template always goes to the company's address
                    // instead of the passenger's.
                    if (notificationTemp.template_name.equals(NotificationTemplate.EmailNewBookingFromClient)) {
                        // Send notification to company
                        toJson.put(AppSettings.getInstance().CSCompanyEmail, AppSettings.getInstance().CSCompanyName);
                    } else {
                        toJson.put(booking.Booking.passenger_email, booking.Booking.passenger_name);
                    }
                    notificationTemp.to = toJson;
                } catch (Exception exc) {
                    if (completionBlock != null) {
                        completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.parse_requirements_failed), null);
                    }
                    return;
                }
                // Each booking gets its own request and its own callback invocation.
                final SNotification notification = notificationTemp;
                final SQPostEmailNotification request = new SQPostEmailNotification(AppSettings.getDefaultContext());
                request.Start(notification, new SQResult() {
                    @Override
                    public void onComplete() {
                        if (completionBlock != null) completionBlock.onComplete(request.errorString, null);
                    }
                });
            }
        } else {
            // Send to the logged in client
            SNotification notificationTemp = new SNotification();
            try {
                notificationTemp.template_name = notificationTemplate.template_name;
                notificationTemp.template_type = notificationTemplate.template_type;
                notificationTemp.id_object = AccountManager.getInstance().Client.id_client;

                JSONObject toJson = new JSONObject();
                if (notificationTemp.template_name.equals(NotificationTemplate.EmailNewBookingFromClient)) {
                    // Send notification to company
                    toJson.put(AppSettings.getInstance().CSCompanyEmail, AppSettings.getInstance().CSCompanyName);
                } else {
                    toJson.put(AccountManager.getInstance().Client.email, AccountManager.getInstance().Client.name);
                }
                notificationTemp.to = toJson;
            } catch (Exception exc) {
                // Any failure while building the recipient is reported as a parse failure, and
                // nothing is sent.
                if (completionBlock != null) {
                    completionBlock.onComplete(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.parse_requirements_failed), null);
                }
                return;
            }
            final SNotification notification = notificationTemp;
            final SQPostEmailNotification request = new SQPostEmailNotification(AppSettings.getDefaultContext());
            request.Start(notification, new SQResult() {
                @Override
                public void onComplete() {
                    if (completionBlock != null) {
                        completionBlock.onComplete(request.errorString, null);
                    }
                }
            });
        }
    }

    /**
     * Opens an assignment wait for the booking. Counters reset to zero, the callback is stored,
     * and a fresh buffer is created. The AD branches of handleSocketMessage buffer into this list,
     * so this call must come first.
     */
    public void fetchADBookingDriverForBooking(final Booking_Obj bookingObj, final BookingConfirmedCallback completionBlock) {
        // handle assignment automation
        adAlertBooking = bookingObj;
        adAlertDriversCount = 0;
        adAlertDriversCurrent = 0;
        NotificationManagerGotAdMessage = completionBlock;
        adAlertBucket = new ArrayList<JSONObject>();
    }

    /**
     * Called once the booking has its id. Replays the buffered messages so they can now be matched
     * against it.
     */
    public void updateADBooking(Booking_Obj newBooking) {
        adAlertBooking  = newBooking;
        filterADBucket();
    }

    /**
     * Replays buffered messages in arrival order through the normal handler, then empties the
     * buffer.
     */
    public void filterADBucket() {
        // Check if booking has any notifications during send process
        for (JSONObject dict : adAlertBucket) {
            handleSocketMessage(dict);
        }
        adAlertBucket.clear();
    }

    /**
     * Ends the wait without calling the callback; buffered messages remain until the next replay
     * or wait.
     */
    public void disableADListener() {
        NotificationManagerGotAdMessage = null;
        adAlertBooking = null;
    }

    /**
     * True only while both a callback and a booking are set, which is the same condition the
     * SendJobAD branch requires.
     */
    public boolean isADListening() {
        return NotificationManagerGotAdMessage != null && adAlertBooking != null;
    }

    /**
     * Runs on each login broadcast; the body is empty.
     */
    public void onLogin() {

    }

    /**
     * Clears the connection history so the next connect counts as the first one of the new login.
     */
    public void onLogout() {
        wasConnectedBefore = false;
    }

    /**
     * Done stops tracking and asks for a journey rating. A status message for a booking already
     * tracked only maps the name to a booking status constant. For a booking not tracked, any
     * other status message starts tracking when CSAutoTracking is on.
     */
    private void bookingReceivedNotification(String bookingID, String screenNotification){
        if (screenNotification.equals(NotificationTemplate.ScreenDone)) {
            TrackingManager.getInstance().stopTrackingForBookingID(bookingID);
            AccountManager.getInstance().rateJourneyForBooking(bookingID);
        } else if (TrackingManager.getInstance().isTrackingBooking(bookingID)) {
            String requiredStatus = "";
            if (screenNotification.equals(NotificationTemplate.ScreenDOW)) {
                requiredStatus = CSBookingStatus.DOW;
            } else if (screenNotification.equals(NotificationTemplate.ScreenDAP)) {
                requiredStatus = CSBookingStatus.DAP;
            } else if (screenNotification.equals(NotificationTemplate.ScreenPOB)) {
                requiredStatus = CSBookingStatus.POB;
            }
        } else if (AppSettings.CSAutoTracking) {
            TrackingManager.getInstance().trackBookingWithId(bookingID);
        }
    }

    /**
     * Registers receivers that forward the account manager's login and logout broadcasts to
     * onLogin and onLogout. init calls this method.
     */
    public void setNotificationListeners() {
        // Receive self notifications on login / logout
        BroadcastReceiver loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLogin();
            }
        };
        BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLogout();
            }
        };
        NotificationCenter.registerReceiver(loginReceiver, NotificationCenter.CSNotificationAccountManagerLogin);
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
    }

    /**
     * Builds the named JSON sources that postScreenNotification reads required fields from. Each
     * part is serialized separately, and a part that fails to serialize is left out.
     */
    public JSONObject createNotificationDataSourcesForBooking(Booking_Obj someBooking) {

        JSONObject possibleDataSources = new JSONObject();

        // Booking File
        try {
            JSONObject someDict = new JSONObject(new Gson().toJson(someBooking.Booking));
            possibleDataSources.put("Booking", someDict);
        } catch (Exception e) {

        }

        // Client File
        try {
            // Only Client fields marked with Gson's Expose annotation are serialized; booking,
            // charge, payment and driver data include all their fields.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            JSONObject someDict = new JSONObject(gson.toJson(AccountManager.getInstance().Client));
            possibleDataSources.put("Client", someDict);
        } catch (Exception e) {

        }

        // BookingCharge File
        try {
            JSONObject someDict = new JSONObject(new Gson().toJson(someBooking.BookingCharge));
            possibleDataSources.put("BookingCharge", someDict);
        } catch (Exception e) {

        }

        //Payment File
        try {
            JSONObject someDict = new JSONObject(new Gson().toJson(someBooking.Payment));
            possibleDataSources.put("Payment", someDict);
        } catch (Exception e) {

        }

        // Driver File
        try {
            JSONObject someDict = new JSONObject(new Gson().toJson(someBooking.Driver));
            possibleDataSources.put("Driver", someDict);
        } catch (Exception e) {
            
        }

        return possibleDataSources;
    }

}
