package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

/**
 * SQGetDriver
 * <p>
 *     Provides access to driver service
 *     see ServerQuery for details
 *
 */
public class SQGetDriver extends ServerQuery {
    /**
     * Replaced on each successful response. Gson ignores JSON keys with no matching field, and
     * keys that are absent leave defaults.
     */
    public Driver driver_2;

    /**
     * class constructor
     * @param context
     */
    public SQGetDriver(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for driver with provided ID
     * @param id_driver driver ID
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(String id_driver, SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                // The driver is parsed only when the request succeeded. Otherwise the transport
                // error is passed on.
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        // A single object is expected under "records". Anything else is reported
                        // as an unreadable response.
                        JSONObject records = serverResponse.getJSONObject("records");
                        Gson gson = new Gson();
                        driver_2 = gson.fromJson(records.toString(), Driver.class);
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_driver_profile_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        super.SetPath("driver/" + id_driver);
        //start query
        super.Start();
    }
}
