package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONArray;

/**
 * SQGetMonitoringList
 * <p>
 *     Provides access to monitoring_list service
 *     see ServerQuery for details
 *
 */
public class SQGetMonitoringList extends ServerQuery {
    /**
     * Kept as raw JSON. Each element carries only the fields named in the request path, read by
     * those exact names.
     */
    public JSONArray records;

    /**
     * class constructor
     * @param context
     */
    public SQGetMonitoringList(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }

    /**
     * Starts query for drivers monitoring list
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                // Records are read only when the request succeeded. A missing or non-array
                // "records" is reported as unreadable.
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        // The array is not mapped to model objects, so callers must read each
                        // field by the name listed in the path.
                        records = serverResponse.getJSONArray("records");
                    } catch ( Exception e ) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_nearby_drivers_failed) +
                                "\n" +
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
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
        super.SetPath("driver_to_car/monitoring_list?fields=(Car.id_car;Driver.tag;Driver.first_name;Driver.last_name;Driver.id;DriverToCar.id_driver_to_car;DriverToCar.order_number;DriverToCar.updated_at;DriverToCar.lat;DriverToCar.lng;DriverToCar.id_plot_zone;DriverToCar.speed;DriverToCar.accuracy;DriverToCar.status;DriverToCar.online;DriverToCar.available)");
        //start query
        super.Start();
    }
}
