/*
 * Sends a caller-built nonce object unchanged to the Braintree transaction path and extracts the
 * transaction id from the reply. The wrapper in sqResultBase reads records.transactionId, turns a
 * missing field into a parse error, and prefixes any error with the nonce-failed text before
 * calling the caller's callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQPostBraintreeNonce extends ServerQuery {

    /**
     * Stays empty unless the response contained records.transactionId.
     */
    public String transactionId = "";

    public SQPostBraintreeNonce(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(JSONObject nonceDict, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        transactionId = serverResponse.getJSONObject("records").getString("transactionId");
                    }
                    catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_nonce_failed) + "\n" + errorString;
                }
                resultCallback.onComplete();
            }
        };
        super.SetPath("payment/braintree_transaction");
        super.SetPostParams(nonceDict);
        // No local step here can fail before the send, so this query always goes to the network.
        super.Start();
    }
}
