/*
 * Updates an existing card by POSTing its full Gson form, wrapped under "CardDetails", to
 * card_details/<id_card>, and keeps the server's returned record in updatedCard. Start builds the
 * path and body and puts a handler in sqResultBase. The handler parses the "records" object on
 * success and adds the localized update-failed text before any error. Start then begins the
 * request, or reports the build failure directly.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQUpdateCardDetails extends ServerQuery {
    public SCCardDetails updatedCard = null;

    public SQUpdateCardDetails(Context context) {
        // The update goes out as POST, not PUT, and the id in the path picks the card to change.
        super(context, Request.Method.POST);
    }

    public void Start(SCCardDetails clientCard, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equals(SQError.NoErr)) {
                    try {
                        updatedCard = new Gson().fromJson(serverResponse.getJSONObject("records").toString(), SCCardDetails.class);
                    } catch (Exception ex) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr))
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.update_credit_card_failed) + "\n" + errorString;
                if (resultCallback != null)
                    resultCallback.onComplete();
            }
        };
        try {
            // A null clientCard throws a NullPointerException here. The catch below handles it and
            // reports it as an update failure.
            super.SetPath("card_details/" + clientCard.id_card);
            JSONObject jo = new JSONObject();
            jo.put("CardDetails", new JSONObject(new Gson().toJson(clientCard)));
            super.SetPostParams(jo);
        } catch (Exception ex) {
            this.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.update_credit_card_failed) + "\n" + ex.getLocalizedMessage();
        }
        if (this.errorString.equals(SQError.NoErr))
            super.Start();
        else if (resultCallback != null)
            resultCallback.onComplete();
    }
}
