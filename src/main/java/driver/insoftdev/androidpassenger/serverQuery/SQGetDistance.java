/*
 * Asks the hubble path, by POST, for route details between a booking's pickup, drop-off and via
 * points. Start builds a JSON body from the booking's route checkpoints, installs a completion
 * handler in sqResultBase and starts the base query. If building the body throws, the callback
 * runs at once instead. On success the handler reads the details object of the last record into
 * serverDistance. Each path ends by calling the caller's callback, with errorString holding either
 * SQError.NoErr or a localized message.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetDistance extends ServerQuery {
    /**
     * Set only after a successful parse. It keeps its previous value when the request or the
     * parsing fails.
     */
    public ServerDistance serverDistance;
    public int currentRequestNumber;

    /**
     * class constructor
     * @param context
     */
    public SQGetDistance(Context context) {
        super(context, Request.Method.POST);  //execute super constructor
    }

    public void Start(Booking_Obj booking, SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.distance_request_failed) + errorString;
                } else {
                    try {
                            // An empty records array makes records.get(-1) throw. That is reported
                            // as a server response that could not be understood.
                            JSONArray records = serverResponse.getJSONArray("records");
                            Gson gson = new Gson();
                                // the last record holds the route details
                                JSONObject jsonObj = (JSONObject)records.get(records.length() - 1);
                                JSONObject details = jsonObj.getJSONObject("details");
                                serverDistance = gson.fromJson(details.toString(), ServerDistance.class);
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.distance_request_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        try {
            super.SetPath("hubble");

            JSONObject data = new JSONObject();
            data.put("name", "direction");
            JSONArray wayPoints = new JSONArray();
            // Checkpoints are sorted by type. Via points go into wayPoints in route order, a
            // pickup sets startPoint and a drop-off sets endPoint. If several checkpoints share
            // one of those two types, the last one wins, and checkpoints of any other type are
            // ignored.
            for (RouteCheckpoint checkpoint : booking.RouteInfo.points_list) {
                JSONObject point = new JSONObject();
                point.put("lat", checkpoint.lat);
                point.put("lng", checkpoint.lng);
                point.put("address", checkpoint.address);
                // checkpoint.type is dereferenced here, so a checkpoint without a type throws and
                // is reported through errorString.
                if (checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia)) {
                    wayPoints.put(point);
                } else if (checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff)) {
                    data.put("endPoint", point);
                } else if (checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup)) {
                    data.put("startPoint", point);
                }
            }
            // wayPoints is always sent; it is an empty array when the route has no via points.
            data.put("wayPoints", wayPoints);
            data.put("app", "backoffice");
            super.SetPostParams(data);
        } catch ( Exception ex ) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.distance_request_failed) +
                    "\n" +
                    ex.getLocalizedMessage();
        }
        // The body is posted only when it was fully built. Otherwise the callback receives the
        // setup error and no network call is made.
        if( errorString.equals(SQError.NoErr) ){
            //start query
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
