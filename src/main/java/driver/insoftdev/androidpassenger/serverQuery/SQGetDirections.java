package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

/**
 * Passes Request.Method.POST as the second constructor argument, as SQGetDistance does, while
 * most other queries here pass Request.Method.GET.
 */
public class SQGetDirections extends ServerQuery {
    public JSONObject serverResponse;

    /**
     * class constructor
     * @param context
     */
    public SQGetDirections(Context context) {
        super(context, Request.Method.POST);
    }

    public void StartDirectionsRequest(GeoPoint startLocation, GeoPoint endLocation,
                                       final SQResult callback) {
    }
}
