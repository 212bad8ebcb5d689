/*
 * Sends a booking's pickup position and time plus the required seat count to the dispatcher
 * endpoint and keeps the returned DriverToCar array in drivers. Start builds the nested POST body,
 * assigns the handler to sqResultBase and starts the base query. If building the body throws, it
 * calls resultCallback directly instead. The handler uses only opt lookups, so a response lacking
 * records or DriverToCar leaves drivers unchanged without raising an error.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetQualifiedDrivers extends ServerQuery {
		
	public JSONArray drivers = new JSONArray();
	
	public SQGetQualifiedDrivers(Context _context) {
		super(_context, Request.Method.POST);
	}
	
	public void Start(final Booking_Obj bookingObj, final CarType carType, final SQResult resultCallback) {						
				
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				
				// Both checks must pass before drivers is replaced. A successful response without
				// records keeps the previous array, which is the empty one created with the object
				// if nothing has replaced it yet.
				if ((errorString.equalsIgnoreCase(SQError.NoErr)) && (serverResponse.optJSONObject("records") != null)) 
					if (serverResponse.optJSONObject("records").optJSONArray("DriverToCar") != null)
						drivers = serverResponse.optJSONObject("records").optJSONArray("DriverToCar");
				
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_ratings_failed) + "\n"+errorString;
				}
				resultCallback.onComplete();
			}
		};
		
		try {
			super.SetPath("dispatcher");
			
			JSONObject params = new JSONObject();
			JSONObject booking = new JSONObject();
			JSONObject car = new JSONObject();
			
			booking.put("pickup_lat", bookingObj.Booking.pickup_lat);
			booking.put("pickup_lng", bookingObj.Booking.pickup_lng);
			booking.put("pickup_time", bookingObj.Booking.pickup_time);
			
			car.put("seats_number", carType.seats_number);
			
			// The body has the shape {"Booking":{pickup_lat, pickup_lng,
			// pickup_time},"CarType":{seats_number}}.
			params.put("Booking", booking);
			params.put("CarType", car);
			
			super.SetPostParams(params);
			
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_ratings_failed)+e.getLocalizedMessage(); 
		}
		
		if (errorString.equals(SQError.NoErr)) {			
			super.Start();
		}
		else
			resultCallback.onComplete();
	}
	

}
