/*
 * Fetches notification templates of type screen, sms or email from the notification_template path.
 * Start builds a q URL parameter from the three types, drops the credentials when no account is
 * logged in, installs a completion handler in sqResultBase and starts the base query. The handler
 * rebuilds templates from the records array with Gson. Errors from setup, the server or parsing
 * get the localized get_notification_templates_failed text in front before the caller's callback
 * runs.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQGetNotificationTemplates
 * <p>
 *     Provides access to notification_template service
 *     see ServerQuery for details
 *
 */
public class SQGetNotificationTemplates extends ServerQuery {
    /**
     * Null until the first successful response, then replaced by a new list each time one arrives.
     * If parsing stops on a bad record, the list is left partly filled.
     */
    public ArrayList<NotificationTemplate> templates;

    /**
     * class constructor
     *
     * @param context
     */
    public SQGetNotificationTemplates(Context context) {
        super(context, Request.Method.GET);
    }

    /**
     * Starts query for Notification templates list
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    templates = new ArrayList<>();
                    try {
                        JSONArray records = serverResponse.getJSONArray("records");
                        Gson gson = new GsonBuilder().create();

                        // Records that Gson maps to null are skipped. Any exception ends the loop
                        // and sets errorString to the localized parse-failure message.
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject jsonObject = records.getJSONObject(i);
                            NotificationTemplate template = gson.fromJson(jsonObject.toString(), NotificationTemplate.class);
                            if (template != null) {
                                templates.add(template);
                            }
                        }
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_notification_templates_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        try {

            ArrayList<String> options = new ArrayList<>();
            options.add("screen");
            options.add("sms");
            options.add("email");

            super.SetPath("notification_template");
            // ServerQuery.queryString receives the field name, the list of three types and the =
            // operator. Its result is wrapped in square brackets and sent as the q URL parameter.
            String queryParams = ServerQuery.queryString("NotificationTemplate.notification_type", options,"=");
            super.AddURLParam("q", "["+queryParams+"]");
            // query without credentials when no account is logged in

            if ( ! AccountManager.getInstance().isLogged() ) {
                // Passes empty strings to OverideCredentials, and only when AccountManager reports
                // that no account is logged in.
                super.OverideCredentials("", "");
            }
        } catch ( Exception ex ) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_notification_templates_failed) +
                    "\n" +
                    ex.getLocalizedMessage();
        }
        // A setup failure skips the request and calls the callback with errorString already set.
        if( errorString.equals(SQError.NoErr) ){
            //start query
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
