/*
 * Looks up vouchers by code with a GET request filtered on Voucher.code and converts each returned
 * record into a Voucher with Gson. Start sets the path and the filter, then starts the base query,
 * or calls resultCallback at once if either step throws. A response without a records array is
 * treated as having no vouchers rather than as an error.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetVouchers extends ServerQuery {
		
	public ArrayList<Voucher> vouchers = new ArrayList<Voucher>();
	
	public SQGetVouchers(Context _context) {
		super(_context, Request.Method.GET);		
	}
	
	public void Start(final ArrayList<String> codes, final SQResult resultCallback) {
		
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (errorString.equalsIgnoreCase(SQError.NoErr)) {
					try {						
						Gson gson = new GsonBuilder().create();
						
						JSONArray result = new JSONArray();
						
						try {
							result = serverResponse.getJSONArray("records");
						} catch (Exception exc) {
							//do nothing - seems like there's no vouchers
						}
						
						for (int i = 0; i < result.length(); i++) {
							JSONObject jo = result.getJSONObject(i);
							// Rewrites every JSON null value as an empty string before Gson parses
							// it, so {"code":null} becomes {"code":""} and string fields end up
							// empty instead of null.
							String someVoucher = jo.toString().replaceAll(":null", ":\"\""); 
							Voucher voucher = gson.fromJson(someVoucher, Voucher.class);
							vouchers.add(voucher);
						}
					} catch (Exception e) {
						// Here the raw exception message, not a localized parse message, becomes
						// errorString before the vouchers prefix is added below.
						errorString = e.getLocalizedMessage();
					}
				}
				
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_vouchers_failed)+ "\n" +errorString;
				}
				resultCallback.onComplete();
			}
		};

		try {
			super.SetPath("voucher");	
			super.AddQuery("Voucher.code", codes, "=");
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_vouchers_failed)+ "\n" +e.getLocalizedMessage();
		}

		if (errorString.equals(SQError.NoErr)) {
			super.Start();
		} else
			resultCallback.onComplete();
	}
}
