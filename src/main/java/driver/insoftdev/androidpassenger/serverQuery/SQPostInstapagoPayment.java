/*
 * Charges a card through the Instapago payment path. Start copies the card details, description
 * and amount into a flat JSON body and posts it. The wrapper in sqResultBase copies voucher, id,
 * message and success from records, and treats a false or missing success as an error carrying the
 * server's message. It prefixes every error with the payment-failed text before calling back.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQPostInstapagoPayment extends ServerQuery {

    /**
     * These fields are filled in the order voucher, id, message, success. If a later key is
     * missing, the earlier fields already hold the new values and the rest keep their old ones.
     */
    public String transactionId = "";
    public String message = "";
    public String voucher = "";
    public Boolean success = false;

    public SQPostInstapagoPayment(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(final CardDetails cardDetails, final String description, final Double amount, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        JSONObject respRecords = serverResponse.getJSONObject("records");
                        voucher = respRecords.getString("voucher");
                        transactionId = respRecords.getString("id");
                        message = respRecords.getString("message");
                        success = respRecords.optBoolean("success",false);
                        // A declined payment is reported through errorString with the server's
                        // message, so callers see the failure even when no transport error
                        // occurred.
                        if (!success) errorString = message;
                    }
                    catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_payment_details_failed) + "\n" + errorString;
                }
                resultCallback.onComplete();
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("Amount", amount);
            params.put("Description", description);
            params.put("CardHolder", cardDetails.card_owner);
            params.put("CardNumber", cardDetails.card_number);
            params.put("CVC", cardDetails.cvc);
            // The month is zero-padded to two digits, so 3 becomes 03 and 11 stays 11, followed by
            // a slash and the year as stored.
            String expDate = String.format("%02d" , new Integer(cardDetails.expiry_month)) + "/" + cardDetails.expiry_year;
            params.put("ExpirationDate", expDate);
            params.put("CardHolderID", cardDetails.cardHolderID);
            super.SetPath("payment/instapago/create_payment");
            super.SetPostParams(params);

        } catch (Exception ex) {
            // The exception text is not used here; a generic unexpected-error message follows the
            // payment-failed text.
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_payment_details_failed) + "\n" +LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
        }
        if (errorString.equals(SQError.NoErr)) {
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
