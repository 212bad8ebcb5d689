/*
 * Fetches one car by ID from the car/<id> path and deserializes records into a Car with a plain
 * Gson. Start installs the completion handler before running the inherited request. A missing or
 * malformed records object gives a generic parse error, and any error is prefixed with the
 * localized car-details failure line before the callback runs.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Car;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQGetCar extends ServerQuery 
{
	
	public Car car;

	public SQGetCar(Context c) 
	{
		super(c, Request.Method.GET);
	}

	public void Start(String idCar, final SQResult resultCallback)
	{
		sqResultBase = new SQResult() {

			public void onComplete() 
			{
				if( errorString.equalsIgnoreCase(SQError.NoErr) )
				{
					try
					{
						JSONObject recordsObj = serverResponse.getJSONObject("records");
						Gson gson = new Gson();
						car = gson.fromJson(recordsObj.toString(), Car.class);
					}
					catch(Exception e)
					{
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}						
				}
				if( !errorString.equalsIgnoreCase(SQError.NoErr) )
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_car_details_failed) + "\n" + errorString;
				
				resultCallback.onComplete();				

			}
		};
		
		// idCar is appended as is, without encoding, so it must already be valid inside a path.
		super.SetPath("car/" + idCar);
		super.Start();		
	}



}
