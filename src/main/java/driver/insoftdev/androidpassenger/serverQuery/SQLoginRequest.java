/*
 * Logs a user in with a POST to the login endpoint and turns the returned user_details into a
 * Client. Start stores the response handler in sqResultBase, sets credentials on the base query,
 * builds the form parameters and starts the request. If building the parameters throws, it calls
 * resultCallback at once instead. Any failure, including an unreadable response, leaves
 * errorString starting with the localized login failure message.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SQLoginRequest extends ServerQuery {
		
	public Client client;
	
	public SQLoginRequest(Context _context) {
		super(_context, Request.Method.POST);		
	}
	
	public void Start(final String username, final String password, final SQResult resultCallback) {						
				
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (errorString.equals(SQError.NoErr)) {
					try {
						
						Gson gson = new GsonBuilder().create();
						
						JSONObject clientJson = serverResponse.getJSONObject("records")
								.getJSONObject("user_details");
						
						client = gson.fromJson(clientJson.toString(), Client.class);
						// Copies the password passed to Start onto the parsed client.
						client.password = password;
						
					} catch (Exception e) {
						// Parse failures get two localized lines, profile failure and then
						// response not understood, before the login prefix is added below.
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_profile_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}
				} 
				if (!errorString.equals(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed)+"\n"+errorString;
				}
				resultCallback.onComplete();
			}
		};
		
		// The credential secret is the password and the company id joined by "@|@", so password
		// "pw" and id "12" give "pw@|@12".
		SetCredentials(username, password+"@|@"+AppSettings.getInstance().CSCompanyID);
		
		
		try {
			super.SetPath("login");
			
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("email", username);
			postMap.put("password", password);
			// The body fields are email, password and api_key, the last holding the company id
			// from AppSettings.
			postMap.put("api_key", AppSettings.getInstance().CSCompanyID);
			super.SetPostParams(postMap);
			
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.login_failed)+"\n"+e.getLocalizedMessage(); 
		}
		
		if (errorString.equals(SQError.NoErr)) {			
			super.Start();
		}
		else
			resultCallback.onComplete();
	}
	

}
