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
 * SQGetDispatcherStatus
 * <p>
 *     Provides access to server status service
 *     see ServerQuery for details
 *
 */
public class SQGetDispatcherStatus extends ServerQuery {
    /**
     * Stays false until a response reports status 1. A failed request leaves the previous value
     * unchanged.
     */
    public boolean dispatcherStatus = false;

    /**
     * class constructor
     * @param context
     */
    public SQGetDispatcherStatus(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for server status
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        JSONObject data = serverResponse.getJSONObject("records");
                        int status = data.getInt("status");
                        // Only a status of exactly 1 sets true. A status of 0, 2 or any other
                        // number sets false.
                        dispatcherStatus = status == 1;
                    } catch (Exception e) {
                        // A missing "records" object or "status" key is reported with the parser's
                        // own message, and the title is prefixed below.
                        errorString = e.getLocalizedMessage();
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_dispatcher_status_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        try {
            super.SetPath("config/dispatcher");
        } catch ( Exception ex ) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_dispatcher_status_failed) +
                    "\n" +
                    ex.getLocalizedMessage();
        }
        // The request is sent only when the path was set without error. Otherwise the callback
        // runs at once.
        if( errorString.equals(SQError.NoErr) ){
            //start query
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
