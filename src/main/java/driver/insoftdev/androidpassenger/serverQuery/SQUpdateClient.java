/*
 * Saves edits to a client account with a PUT to client/<id_client>, sending the Client serialized
 * through Gson under a Client key. Errors from building the body and errors from the request are
 * both reported through the callback, prefixed with the edit-account-failed text.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQUpdateClient extends ServerQuery {
	public SQUpdateClient(Context appContext) {
		super(appContext, Request.Method.PUT);
	}

	public void Start(final String id_client, Client newClient,
			final SQResult resultCallback) {
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (!errorString.equals(SQError.NoErr)) {
					errorString = LocalizationManager
							.getLocalizedStringCapitalizedSentence(R.string.edit_account_request_failed)
							+ "\n" + errorString;
				}
				resultCallback.onComplete();
			}
		};
		super.SetPath("client/"+id_client);
		// SetPostParams sits inside the try, so if serialization throws, no body is set and the
		// request is skipped.
		try {
			JSONObject clientObj = new JSONObject();
			clientObj.put("Client", new JSONObject(new Gson().toJson(newClient)));
			super.SetPostParams(clientObj);
		} catch (Exception ex) {
			errorString = LocalizationManager
					.getLocalizedStringCapitalizedSentence(R.string.edit_account_request_failed)
					+ "\n" + ex.getLocalizedMessage();
		}
		if(errorString.equals(SQError.NoErr)){
			super.Start();
		}else{
			resultCallback.onComplete();
		}
	}

}
