/*
 * Posts a driver rating wrapped as {"DriverRating": {...}} to the driver_rating path. The result
 * callback may be null: both the network path and the early-failure path check it before calling.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQPostReview extends ServerQuery {

    public SQPostReview(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(DriverRating driverRating, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                // Transport errors get the rating-failed text prepended; a successful response is
                // not inspected further.
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rating_request_failed) + "\n" + errorString;
                }
                if (resultCallback != null) resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("driver_rating");

            // Gson serializes every non-transient field of driverRating, so adding fields to
            // DriverRating changes the request body.
            JSONObject jsonRating = new JSONObject(new Gson().toJson(driverRating));
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("DriverRating", jsonRating);

            super.SetPostParams(bodyJson);
        } catch (Exception ex) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rating_request_failed) + "\n" + ex.getLocalizedMessage();
        }

        if (errorString.equals(SQError.NoErr)) {
            // A build failure skips the request; with a null callback nothing more happens, and
            // the error stays only in errorString.
            super.Start();
        } else if (resultCallback != null) {
            resultCallback.onComplete();
        }
    }
}
