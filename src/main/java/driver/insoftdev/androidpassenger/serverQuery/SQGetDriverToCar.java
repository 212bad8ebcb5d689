package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

/**
 * SQGetDriverToCar
 * <p>
 *     Provides access to driver_to_car service
 *     see ServerQuery for details
 *
 */
public class SQGetDriverToCar extends ServerQuery {
    /**
     * Replaced on each successful response. Gson ignores unknown keys, and keys that are absent
     * leave field defaults.
     */
    public DriverToCar driverToCar;

    /**
     * class constructor
     * @param context
     */
    public SQGetDriverToCar(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for driver car
     * @param id_driver_to_car the id of pair driver to car
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(String id_driver_to_car, SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                // The pair is parsed only when the request succeeded. Otherwise the transport
                // error is passed on.
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        // A single object is expected under "records". An array or a missing key
                        // is reported as an unreadable response.
                        JSONObject records = serverResponse.getJSONObject("records");
                        Gson gson = new Gson();
                        driverToCar = gson.fromJson(records.toString(), DriverToCar.class);
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_driver_car_details_request_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        super.SetPath("driver_to_car/" + id_driver_to_car);
        //start query
        super.Start();
    }
}
