/*
 * Registers a new client account by wrapping the Client as JSON under a Client key and posting it
 * to the client path with the credentials overridden. On success, the created account is read from
 * records.resource into registeredClient. Every failure reaches the caller's callback with
 * errorString prefixed by the registration-failed text, whether it came from building the body,
 * the request or reading the reply.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQRegistrationRequest extends ServerQuery {

	/**
	 * Filled only after a successful reply; it keeps its earlier value, null on a new instance,
	 * when registration fails.
	 */
	public Client registeredClient;

	public SQRegistrationRequest(Context appContext) {
		super(appContext, Request.Method.POST);
	}

	public void Start(Client client, final SQResult resultCallback) {
		
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				// A reply without records.resource, or one Gson cannot map to Client, turns a
				// transport success into a read failure.
				if (errorString.equals(SQError.NoErr)) {
					try {

						Gson gson = new GsonBuilder().create();

						JSONObject clientJson = serverResponse
								.getJSONObject("records")
								.getJSONObject("resource");
						registeredClient = gson.fromJson(
								clientJson.toString(), Client.class);

					} catch (Exception e) {
						errorString = LocalizationManager
								.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}
				}

				// Covers both transport and parse errors, so the parse text ends up under the
				// registration-failed line, separated by a newline.
				if (!errorString.equals(SQError.NoErr)) {
					errorString = LocalizationManager
							.getLocalizedStringCapitalizedSentence(R.string.register_account_failed)
							+ "\n" + errorString;
				}
				resultCallback.onComplete();
			}
		};

		try {
			super.SetPath("client");
			JSONObject registerJson = new JSONObject();
			registerJson.put("Client", new JSONObject(new Gson().toJson(client)));
			super.SetPostParams(registerJson);
			// registration is sent with empty credentials
			super.OverideCredentials("", "");
		} catch (Exception ex) {
			errorString = LocalizationManager
					.getLocalizedStringCapitalizedSentence(R.string.register_account_failed)
					+ "\n" + ex.getLocalizedMessage();
		}
		// If building the body failed, no request is sent and the callback runs at once.
		if (errorString.equals(SQError.NoErr)) {
			super.Start();
		} else {
			resultCallback.onComplete();
		}
	}
}
