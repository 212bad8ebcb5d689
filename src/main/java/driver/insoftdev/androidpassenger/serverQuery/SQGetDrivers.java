/*
 * Loads the drivers that are marked online from the driver_to_car path, filtered by
 * DriverToCar.online = 1. Start sets the path and the filter, installs a completion handler in
 * sqResultBase and starts the base query, or calls the callback directly if setup threw. The
 * handler converts each record into a DriverToCar and appends it to drivers. Failures are reported
 * with the localized get_nearby_drivers_failed text in front.
 */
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQGetDrivers
 * <p>
 *     Provides access to drivers service
 *     see ServerQuery for details
 *
 */
public class SQGetDrivers extends ServerQuery {
    /**
     * Created once per instance and only appended to. Calling Start a second time on the same
     * instance adds the new records after the earlier ones.
     */
    public ArrayList<DriverToCar> drivers = new ArrayList<>();

    /**
     * class constructor
     * @param context
     */
    public SQGetDrivers(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for online drivers list
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        // A missing or non-array records field, or any bad element, throws.
                        // drivers keeps the entries added before the failure.
                        JSONArray records = serverResponse.getJSONArray("records");
                        Gson gson = new Gson();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject jsonObject = records.getJSONObject(i);
                            // replace null values with empty string
                            String data = jsonObject.toString().replaceAll(":null",":\"\"");
                            // Example: {"lat":null} becomes {"lat":""} before Gson maps it.
                            // Rebuilding a JSONObject from the rewritten text throws if that text
                            // is no longer valid JSON.
                            JSONObject jsonObject1 = new JSONObject(data);
                            DriverToCar position = gson.fromJson(jsonObject1.toString(), DriverToCar.class);
                            if (position != null) {
                                drivers.add(position);
                            }
                        }
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_nearby_drivers_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        try {
            super.SetPath("driver_to_car");
            // Adds the online = 1 condition. An exception from this call or from SetPath leaves
            // the request unsent and is reported through errorString.
            super.AddQuery("DriverToCar.online", "1", "=");
        } catch ( Exception ex ) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_nearby_drivers_failed) +
                    "\n" +
                    ex.getLocalizedMessage();
        }
        if( errorString.equals(SQError.NoErr) ){
            //start query
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
