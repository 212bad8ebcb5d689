/*
 * Requests a payment client token from the server's braintree_token path and stores it in token.
 * Start installs a completion handler, sets the path and runs the inherited request. The handler
 * reads records.token, turns a missing value into a generic failure text, prefixes any error with
 * the localized payment-token failure line and then calls back.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

public class SQGetBraintreeToken extends ServerQuery {
	
	public String token;

	public SQGetBraintreeToken(Context c) {
		super(c, Request.Method.GET);
	}
	
	public void Start(final SQResult resultCallback) 
	{
		sqResultBase = new SQResult() 
		{
			public void onComplete() 
			{
				if( errorString.equalsIgnoreCase(SQError.NoErr) )
				{
					try
					{
						// token is set only on success; after an error it keeps its previous
						// value, which is null for a new instance.
						token = serverResponse.getJSONObject("records").getString("token");
					}
					catch(Exception e)
					{
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}
				}

				if( !errorString.equalsIgnoreCase(SQError.NoErr) )
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.initialize_payment_token_failed) + "\n" + errorString;
				
				resultCallback.onComplete();
			}
			
			
		};
		
		super.SetPath("/payment/braintree_token");
		super.Start();
		
	}
}
