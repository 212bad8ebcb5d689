/*
 * Sends an SNotification as an email template request. Start serializes the notification with
 * Gson, sets the to key explicitly, and sets company-only credentials when no user is logged in. A
 * failure while building the body skips the network and calls back immediately, and any error ends
 * up prefixed with the notification-failed text.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.SNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQPostEmailNotification extends ServerQuery {

    public Driver driver_2;

    public SQPostEmailNotification(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(final SNotification notification, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + errorString;
                }
                resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("notification/send_email_template");
            JSONObject notificationJsonObject = new JSONObject(new Gson().toJson(notification));
            // Writes notification.to directly over whatever Gson produced for that key; with
            // org.json a null value removes the key instead.
            notificationJsonObject.put("to",notification.to);

            super.SetPostParams(notificationJsonObject);
        } catch (Exception ex) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + ex.getLocalizedMessage();
        }

        // For a guest, the user part is empty and the company ID follows the @|@ marker; logged-in
        // requests are left unchanged here.
        if (!AccountManager.getInstance().isLogged()) {
            // The return value is discarded; the call runs only for its side effects before the
            // static CSCompanyID is read.
            AppSettings.getInstance();
            SetCredentials("", "@|@" + AppSettings.CSCompanyID);
        }

        if (errorString.equals(SQError.NoErr)) {
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
