/*
 * Sends an SNotification as an SMS template request, posting the notification's Gson serialization
 * unchanged. Company-only credentials are set before the send when no user is logged in. A failure
 * while building the body skips the network and calls back at once, and every error reaches the
 * caller prefixed with the notification-failed text.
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

public class SQPostSMSNotification extends ServerQuery {

    public Driver driver_2;

    public SQPostSMSNotification(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(SNotification notification, final SQResult resultCallback) {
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
            super.SetPath("notification/send_sms_template");
            // No key is rewritten after serialization, so the body holds exactly the fields Gson
            // emits.
            JSONObject notificationJsonObject = new JSONObject(new Gson().toJson(notification));
            super.SetPostParams(notificationJsonObject);
        } catch (Exception ex) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_notification_failed) + "\n" + ex.getLocalizedMessage();
        }

        // Runs even when building the body failed, though the request is then not started.
        if (!AccountManager.getInstance().isLogged()) {
            // Called only for its side effects; the instance is discarded before CSCompanyID is
            // read.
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
