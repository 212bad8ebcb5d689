/*
 * Saves a new card by POSTing it to card_details, wrapped as {"CardDetails": <card as Gson JSON>},
 * and keeps the server's returned record in savedCard. Start builds the body and puts a handler in
 * sqResultBase. On success the handler parses the "records" object, and on any error it adds the
 * localized save-failed text. Start then begins the request, or reports at once if building the
 * body failed.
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

public class SQPostCardDetails extends ServerQuery {
    public SCCardDetails savedCard = null;

    public SQPostCardDetails(Context context) {
        super(context, Request.Method.POST);
    }

    /**
     * resultCallback may be null. The handler and the early-failure branch both check it, so the
     * save can run without anyone being told when it finishes.
     */
    public void Start(SCCardDetails clientCard, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equals(SQError.NoErr)) {
                    try {
                        savedCard = new Gson().fromJson(serverResponse.getJSONObject("records").toString(), SCCardDetails.class);
                    } catch (Exception ex) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr))
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + "\n" + errorString;
                if (resultCallback != null)
                    resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("card_details");
            JSONObject jo = new JSONObject();
            // Gson turns clientCard into a string, and JSONObject parses that string again so it
            // can be nested. A null clientCard becomes "null", which JSONObject rejects, so
            // control goes to the catch.
            jo.put("CardDetails", new JSONObject(new Gson().toJson(clientCard)));
            super.SetPostParams(jo);
        } catch (Exception ex) {
            this.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.save_credit_card_details_failed) + "\n" + ex.getLocalizedMessage();
        }
        if (this.errorString.equals(SQError.NoErr))
            super.Start();
        else if (resultCallback != null)
            resultCallback.onComplete();
    }
}
