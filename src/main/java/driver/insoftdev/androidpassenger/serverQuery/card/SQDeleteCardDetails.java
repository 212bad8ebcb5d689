/*
 * Deletes one stored card by sending a DELETE request to card_details/<id_card> through the
 * ServerQuery base, then reports through the caller's SQResult. Start puts a handler in
 * sqResultBase that adds the localized delete-failed text before any error and then passes control
 * on.
 */
package driver.insoftdev.androidpassenger.serverQuery.card;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.SCCardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

public class SQDeleteCardDetails extends ServerQuery {
    public SCCardDetails card;

    public SQDeleteCardDetails(Context context) {
        super(context, Request.Method.DELETE);
    }

    /**
     * id_card is appended to the path as given, and resultCallback is called without a null check,
     * so it must be non-null.
     */
    public void Start(String id_card, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (!errorString.equalsIgnoreCase(SQError.NoErr))
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.delete_credit_card_failed) + "\n" + errorString;
                resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("card_details/" + id_card);
        } catch (Exception ex) {
            // The text is added here and resultCallback is then called directly, without
            // sqResultBase, so the message carries the delete-failed text once.
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.delete_credit_card_failed) + "\n" + ex.getLocalizedMessage();
        }
        if (this.errorString.equals(SQError.NoErr))
            super.Start();
        else
            resultCallback.onComplete();
    }
}
