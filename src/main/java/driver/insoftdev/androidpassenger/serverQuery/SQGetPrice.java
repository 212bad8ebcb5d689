/*
 * Asks the server to price a list of bookings in one POST and copies the returned charge,
 * duration, distance and zone ids back onto each Booking_Obj. Start serializes every booking with
 * Gson into a priceList array, stores the response handler in sqResultBase and then starts the
 * base query. A failure while building the body is reported through resultCallback without sending
 * anything. The handler matches results to bookings by position, so the server's records must
 * follow the order of the input list.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.BookingCharge;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQGetPrice extends ServerQuery {
		
	/**
	 * Holds the same Booking_Obj instances passed to Start, updated in place.
	 */
	public ArrayList<Booking_Obj> bookingResults = new ArrayList<Booking_Obj>();
	
	public SQGetPrice(Context _context) {
		super(_context, Request.Method.POST);		
	}
	
	public void Start(final ArrayList<Booking_Obj> bookings, final SQResult resultCallback) {						
				
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.price_request_failed) + errorString;
				}
				else {	
					
					try {	
						JSONObject records = serverResponse.getJSONObject("records");						
						
						for (Integer i = 0; i < bookings.size(); i++) {			
							Booking_Obj someBooking = bookings.get(i);
							
							// Records is an object keyed by the index as text, so booking 0 reads
							// records["0"] and booking 1 reads records["1"]. A missing key throws
							// and stops parsing for the remaining bookings.
							JSONObject bookingJson = records.getJSONObject(i.toString());
													
							someBooking.BookingCharge = new Gson().fromJson(bookingJson.getJSONObject("BookingCharge").toString(), BookingCharge.class);			
													
							someBooking.Booking.duration = bookingJson.getJSONObject("Booking").getString("duration");
							someBooking.Booking.journey_distance = bookingJson.getJSONObject("Booking").getString("journey_distance");
							
							
							try{
								// The first zone id becomes the pickup zone and the last becomes
								// the dropoff zone, so ["4","7","9"] gives pickup 4 and dropoff 9.
								// When the extended charge is absent, the inner catch keeps the
								// booking's earlier zone values.
								JSONArray zonesIDs = bookingJson.getJSONObject("base_journey_charge_extended").getJSONArray("id_zone");							
								someBooking.Booking.id_pickup_zone = zonesIDs.getString(0);
								someBooking.Booking.id_dropoff_zone = zonesIDs.getString(zonesIDs.length()-1);
							}
							catch (Exception exc) {
								//do nothing. just there are no these values
							}

							bookingResults.add(someBooking);
						}
					} catch (Exception e) {
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}					
					
				}
				
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.price_request_failed) + "\n"+errorString;
				}
				
				resultCallback.onComplete();
			}
		};
		
		try {
			super.SetPath("price");
			
			JSONArray bookingsJsonArray = new JSONArray();
			
			for (Booking_Obj booking : bookings) {
				bookingsJsonArray.put(new JSONObject(new Gson().toJson(booking)));
			}
			
			
			JSONObject params = new JSONObject();
			// The request body has the shape {"priceList":[booking0, booking1, ...]}.
			params.put("priceList", bookingsJsonArray);						
			super.SetPostParams(params);
						
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.price_request_failed)+"\n"+e.getLocalizedMessage(); 
		}
		
		if (errorString.equals(SQError.NoErr)) {			
			super.Start();
		}
		else
			resultCallback.onComplete();
	}
	

}
