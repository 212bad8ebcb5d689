/*
 * Fetches one client's card details with a GET on card_details filtered by CardDetails.id_client,
 * and stores the first returned record in the public card field. Start puts a handler in
 * sqResultBase that, on success, parses the "records" array with Gson. It then adds the localized
 * get-failed text before any error and calls the caller's SQResult, at which point card and
 * errorString can be read.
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

import org.json.JSONArray;

public class SQGetCardDetails extends ServerQuery {
    public SCCardDetails card;

    public SQGetCardDetails(Context context) {
        super(context, Request.Method.GET);
    }

    public void Start(String id_client, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        JSONArray ja = serverResponse.getJSONArray("records");
                        // only the first record is used
                        for (int i = 0; i < ja.length(); ++i) {
                            card = new Gson().fromJson(ja.getJSONObject(i).toString(), SCCardDetails.class);
                            break;
                        }
                    } catch (Exception e) {
                        // A missing "records" key or a malformed record ends here, so the final
                        // message reads the get-failed text, a newline, then the understand-failed
                        // text.
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr))
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_credit_card_failed) + "\n" + errorString;
                resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("card_details");
            super.AddQuery("CardDetails.id_client", id_client, "=");
        } catch (Exception ex) {
            this.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_credit_card_failed) + "\n" + ex.getLocalizedMessage();
        }
        if (this.errorString.equals(SQError.NoErr))
            super.Start();
        else
            resultCallback.onComplete();
    }
}
