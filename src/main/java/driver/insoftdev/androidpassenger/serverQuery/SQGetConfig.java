package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

/**
 * SQGetConfig
 * <p>
 *     Provides access to settings service
 *     see ServerQuery for details
 *
 */
public class SQGetConfig extends ServerQuery {
    /**
     * The raw settings object found under "records". It is set only when the response parsed.
     */
    public JSONObject records;

    /**
     * class constructor
     * @param context
     */
    public SQGetConfig(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for application settings
     * with default credentials
     *
     * @param resultCallback {@link SQResult} instance
     * @see SQGetConfig#Start(String, String, SQResult)
     */
    public void Start(SQResult resultCallback) {
        // Passing null for both values keeps the query's default credentials.
        Start(null, null, resultCallback);
    }

    /**
     * Starts query for application settings with overridden
     * into query credentials
     *
     * @param username login value to be used for query
     * @param password password value to be used for query
     * @param resultCallback {@link SQResult} instance
     * @see SQGetConfig#Start(SQResult)
     */
    public void Start(String username, String password, SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {

                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        // Settings must arrive as a JSON object. An array or a missing key throws
                        // and is reported as an unreadable response.
                        records = serverResponse.getJSONObject("records");
                    } catch ( Exception e ) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_app_settings_failed) +
                                "\n" +
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_app_settings_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        // Credentials are overridden only when both values are given. If either one is null, the
        // defaults stay in place.
        if (username != null && password != null) {
            super.OverideCredentials(username, password);
        }
        // Nothing here is caught, so an exception from SetPath or Start reaches the caller instead
        // of the callback.
        super.SetPath("config/public");
        //start query
        super.Start();
    }
}
