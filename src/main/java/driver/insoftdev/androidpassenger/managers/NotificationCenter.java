/*
 * Wraps LocalBroadcastManager as an in-process notification bus keyed by string names. Components
 * register a BroadcastReceiver for one name, and any code can post a name with an optional message
 * and JSON payload. Every post funnels into postNotificationWithJsonString, which packs these as
 * intent extras and delivers them synchronously. All calls go through AppSettings' default context
 * and do nothing while it is null, so registrations or posts made before a context exists are
 * lost.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

public class NotificationCenter {

    /**
     * Notification names used as intent actions; receivers match on the string value, not the
     * field name. Most values equal their field names, but CSBookingManagerUpdatedBookingOk ends
     * in OK and CSBookingManagerSetCarType holds CSBookingManagerFinishedSelectingCarType, so a
     * name typed by hand from the field name would not match those two.
     */
    public static String CSBookingFormRequestedViaAddressesUpdate = "CSBookingFormRequestedViaAddressesUpdate";
    public static String CSBookingFormSetNoReturnBooking = "CSBookingFormSetNoReturnBooking";
    public static String CSBookingFormViewRoute = "CSBookingFormViewRoute";
    public static String CSBookingFormMapAutoZoom = "CSBookingFormMapAutoZoom";
    public static String CSBookingFormRequestedHomeAddressSelection = "CSBookingFormRequestedHomeAddressSelection";
    public static String CSBookingFormRequestedMoreDetails = "CSBookingFormRequestedMoreDetails";
    public static String CSBookingFormRemovedDropoffAddress = "CSBookingFormRemovedDropoffAddress";
    public static String CSBookingFormDidAddEntry = "CSBookingFormDidAddEntry";
    public static String CSBookingFormDidRemoveEntry = "CSBookingFormDidRemoveEntry";

    public static String CSPriceViewRequestedBook = "CSPriceViewRequestedBook";

    public static String CSLoadingManagerUpdateText = "CSLoadingManagerUpdateText";

    public static String CSMapManagerUserInteractionStarted = "CSMapManagerUserInteractionStarted";
    public static String CSMapManagerUserInteractionEnded = "CSMapManagerUserInteractionEnded";

    public static String CSBookingManagerStartedPriceRequest = "CSBookingManagerStartedPriceRequest";
    public static String CSBookingManagerFinishedComputingPriceOk = "CSBookingManagerFinishedComputingPriceOk";
    public static String CSBookingManagerFinishedComputingPriceFail = "CSBookingManagerFinishedComputingPriceFail";
    public static String CSBookingManagerPostedBookingOk = "CSBookingManagerPostedBookingOk";
    public static String CSBookingManagerPostedBookingFail = "CSBookingManagerPostedBookingFail";
    public static String CSBookingManagerPostingStarted = "CSBookingManagerPostingStarted";
    public static String CSBookingManagerPostingFinished = "CSBookingManagerPostingFinished";
    public static String CSBookingManagerUpdatedBookingOk = "CSBookingManagerUpdatedBookingOK";
    public static String CSBookingManagerUpdatedBookingFail = "CSBookingManagerUpdatedBookingFail";
    public static String CSBookingManagerSetRouteCheckpoint = "CSBookingManagerSetRouteCheckpoint";
    public static String CSBookingManagerRestructuratedViaAddresses = "CSBookingManagerRestructuratedViaAddresses";
    public static String CSBookingManagerDataChanged = "CSBookingManagerDataChanged";
    public static String CSBookingManagerSetCarType = "CSBookingManagerFinishedSelectingCarType";
    public static String CSBookingManagerSetPickupTime = "CSBookingManagerSetPickupTime";
    public static String CSBookingManagerSetReturnPickupTime = "CSBookingManagerSetReturnPickupTime";
    public static String CSBookingManagerSetObservations = "CSBookingManagerSetObservations";
    public static String CSBookingManagerRouteComplete = "CSBookingManagerRouteComplete";
    public static String CSBookingManagerRouteIncomplete = "CSBookingManagerRouteIncomplete";
    public static String CSBookingManagerBookingIncomplete = "CSBookingManagerBookingIncomplete";
    public static String CSBookingManagerResetData = "CSBookingManagerResetData";
    public static String CSBookingManagerTaxiRegimeBooking = "CSBookingManagerTaxiRegimeBooking";

    public static String CSBookingManagerNewShuttleIntervals = "CSBookingManagerNewShuttleIntervals";

    public static String CSAccountManagerNearestDriver = "CSAccountManagerNearestDriver";

    public static String CSPriceViewWillShow = "CSPriceViewWillShow";
    public static String CSPriceViewWillHide = "CSPriceViewWillHide";
    public static String CSPriceViewAddReturn = "CSPriceViewAddReturn";
    public static String CSPriceViewRemoveReturn = "CSPriceViewRemoveReturn";

    public static String CSVouchersUpdated = "CSVouchersUpdated";

    public static String CSTrackingManagerRequestedTrackingStart = "CSTrackingManagerRequestedTrackingStart";
    public static String CSTrackingManagerRequestedTrackingStop = "CSTrackingManagerRequestedTrackingStop";

    public static String CSLocalNotificationTypeBookingScheduled = "CSLocalNotificationTypeBookingScheduled";

    public static String CSNotificationApplicationDidEnterBackground = "CSNotificationApplicationDidEnterBackground";
    public static String CSNotificationApplicationBecameActive = "CSNotificationApplicationBecameActive";
    public static String CSNotificationApplicationNightModeUpdate = "CSNotificationApplicationNightModeUpdate";
    public static String CSNotificationApplicationSettingsFetched = "CSNotificationApplicationSettingsFetched";
    public static String CSNotificationApplicationSettingsFailed = "CSNotificationApplicationSettingsFailed";

    public static String CSNotificationAccountManagerLogin = "CSNotificationAccountManagerLogin";
    public static String CSNotificationAccountManagerLoginFailed = "CSNotificationAccountManagerLoginFailed";
    public static String CSNotificationAccountManagerLogout = "CSNotificationAccountManagerLogout";
    public static String CSNotificationAccountManagerUserRegistered = "CSNotificationAccountManagerUserRegistered";
    public static String CSNotificationManagerNewNotification = "CSNotificationManagerNewNotification";
    /**
     * The value keeps this exact spelling, so it only matches posts that use this field or the
     * same text.
     */
    public static String CSNotificationSocketIODisconected = "CSNotificationSocketIODisconected";
    public static String CSNotificationSocketIOConnected = "CSNotificationSocketIOConnected";
    public static String CSNotificationJobManagerBookingUpdateOK = "CSNotificationJobManagerBookingUpdateOK";
    public static String CSNotificationJobManagerBookingUpdateFail = "CSNotificationJobManagerBookingUpdateFail";

    public static String CSGPSManagerNewAddress = "CSGPSManagerNewAddress";

    public static String CSNotificationAccountManagerNearbyDrivers = "CSNotificationAccountManagerNearbyDrivers";

    public static String CSNotificationNetworkConnected = "CSNotificationNetworkConnected";
    public static String CSNotificationNetworkDisconnected = "CSNotificationNetworkDisconnected";

    public static String CSNotificationAppSettingsNewContext = "CSNotificationAppSettingsNewContext";

    public static String CSBookingData = "CSBookingData";


    /**
     * Each call registers the receiver for exactly one name through an IntentFilter on that
     * action; to hear several names, call once per name with the same receiver. A null receiver is
     * ignored.
     */
    public static void registerReceiver(BroadcastReceiver receiver, String notificationID) {
        if ((receiver != null) && (AppSettings.getDefaultContext() != null)) {
            LocalBroadcastManager.getInstance(AppSettings.getDefaultContext()).registerReceiver(receiver, new IntentFilter(notificationID));
        }
    }

    /**
     * Removes the receiver from every name it was registered for, since LocalBroadcastManager
     * tracks all of a receiver's filters; until this is called, the receiver keeps getting posts.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if ((receiver != null) && (AppSettings.getDefaultContext() != null)) {
            LocalBroadcastManager.getInstance(AppSettings.getDefaultContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Posts with no message and no payload; receivers still see both extras as empty strings.
     */
    public static void postNotification(String notificationID) {
        postNotificationWithJsonString(notificationID, null, null);
    }

    public static void postNotification(String notificationID, String message) {
        postNotificationWithJsonString(notificationID, message, null);
    }

    /**
     * The broadcast carries an empty message, and the text is shown only through
     * GlobalNotifier.displayWarningMessage, after any receivers have run.
     */
    public static void postWarningNotification(String notificationID, String message) {
        postNotificationWithJsonString(notificationID, null, null);
        GlobalNotifier.displayWarningMessage(message);
    }

    /**
     * Serializes the object with JSONObject.toString; receivers read it back as text through
     * getPayloadFromIntent and must parse it themselves.
     */
    public static void postNotificationWithJsonObject(String notificationID, String message, JSONObject jsonObject) {

        String jsonString = null;
        if (jsonObject != null) {
            jsonString = jsonObject.toString();
        }

        postNotificationWithJsonString(notificationID, message, jsonString);

    }

    public static void postNotificationWithJsonString(String notificationID, String message, String jsonString) {
        // A null name posts nothing.
        if (notificationID != null) {
            Intent intent = new Intent(notificationID);

            // The message and jsonObject extras are always set, empty when absent, so receivers
            // get a string rather than null from getStringExtra.
            if (message == null) {
                intent.putExtra("message", "");
            }
            else {
                intent.putExtra("message", message);
            }

            if (jsonString != null) {
                intent.putExtra("jsonObject", jsonString);
            }
            else {
                intent.putExtra("jsonObject", "");
            }

            // The name extra repeats the action, so a receiver registered for several names can
            // tell which one arrived.
            intent.putExtra("name", notificationID);

            if (AppSettings.getDefaultContext() != null) {
                // sendBroadcastSync runs each matching receiver's onReceive on the calling thread
                // before returning, so posting from a background thread also runs the receivers
                // there.
                LocalBroadcastManager.getInstance(AppSettings.getDefaultContext()).sendBroadcastSync(intent);
            }

        }

    }

    /**
     * For intents posted by this class, this returns an empty string when no payload was attached;
     * for an intent without the extra, getStringExtra returns null.
     */
    public static String getPayloadFromIntent(Intent intent) {

        return intent.getStringExtra("jsonObject");

    }

}
