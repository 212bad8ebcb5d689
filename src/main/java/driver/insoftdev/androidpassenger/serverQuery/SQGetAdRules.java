/*
 * Loads the ad rules for a given weekday and time window from the app server's ad_rule path. Start
 * first stores a completion handler in sqResultBase, then adds three filters and runs the
 * inherited request. The handler parses each record into an ADRule with Gson, appends it to rules,
 * prefixes any error with a localized failure line and then calls the caller's callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.ADRuleSet;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetAdRules extends ServerQuery 
{
	
	public ArrayList<ADRule>	rules;

	public SQGetAdRules(Context c) 
	{
		super(c, Request.Method.GET);
		
		rules = new ArrayList<ADRule>();
	}

	public void Start(int weekDay, Date start, Date stop, final SQResult resultCallback ) 
	{
		sqResultBase = new SQResult() {

			public void onComplete() 
			{
				if( errorString.equalsIgnoreCase(SQError.NoErr) )
				{
					try
					{
						Gson gson = new GsonBuilder().create();
						JSONArray recordsArray = new JSONArray();
						
						try
						{
							// A response without a records array keeps the empty array, so the
							// loop runs zero times and the query succeeds with no rules.
							recordsArray = serverResponse.getJSONArray("records");
						}
						catch(Exception e)
						{
						}
						
						JSONObject object, ruleSetObject;
						ADRule adRule;
						String regex = ":null";
						for(int i = 0 ; i < recordsArray.length() ; i++ )
						{
							object = recordsArray.getJSONObject(i);
							
							// Rewrites every :null in the record text to an empty string, so Gson
							// fills those fields with empty text instead of null; for example
							// {"name":null} becomes {"name":""}.
							object = new JSONObject(object.toString().replaceAll(regex, ":\"\""));

							// The rules value is reparsed on its own and removed from the record,
							// so the outer ADRule is built without it and ADRuleSet is attached
							// afterwards.
							ruleSetObject = new JSONObject(object.getString("rules"));
							object.remove("rules");
							
							adRule = gson.fromJson(object.toString(), ADRule.class);
							
							adRule.rules = gson.fromJson(ruleSetObject.toString(), ADRuleSet.class);
							
							rules.add(adRule);
						}

					}
					catch(Exception e)
					{
						errorString = e.getLocalizedMessage();
					}					
				}
				if( !errorString.equalsIgnoreCase(SQError.NoErr) )
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_ad_rules_failed) + "\n" + errorString;

				resultCallback.onComplete();				

			}
		};


		try 
		{
			super.SetPath("ad_rule");
			
			// The filters use weekday equality, AdRule.start compared with <= against start, and
			// AdRule.stop compared with >= against stop, so a matching rule spans the whole
			// window.
			super.AddQuery("AdRule.week_day", ""+weekDay, "=");
			
			super.AddQuery("AdRule.start", Utilities.getServerStringFromDate(start), "<=");
			super.AddQuery("AdRule.stop", Utilities.getServerStringFromDate(stop), ">=");
			 

		} 
		catch(Exception e) 
		{
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_ad_rules_failed)+"\n"+e.getLocalizedMessage();
		}
		
		// If building the filters failed, no request is sent and the callback runs at once with
		// the error already set.
		if( errorString.equals(SQError.NoErr) )
			super.Start();
		else
			resultCallback.onComplete();
	}



}
