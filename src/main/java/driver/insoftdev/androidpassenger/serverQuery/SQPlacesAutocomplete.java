/*
 * Sends a keyword to the address search endpoint and collects the matches as HubblePlace entries
 * in places. Start posts {"keyword": input} after assigning the handler to sqResultBase, or calls
 * resultCallback at once if building the body throws. The handler walks the records array and
 * reads each record either as a standardAddresses object with a results list or as a
 * customAddresses array. A record holding both is read as standard only. Malformed entries are
 * skipped, so the handler itself never sets errorString and only passes on errors already present.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.model.HubblePlace;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches addresses for a keyword. Standard addresses become places of type HubblePlace.Standard
 * and custom addresses places of type HubblePlace.Custom, in response order.
 */
public class SQPlacesAutocomplete extends ServerQuery {
	
	public int requestNumber;
	public ArrayList<HubblePlace> places = new ArrayList<HubblePlace>();
	
	public SQPlacesAutocomplete(Context _context) {
		super(_context, Request.Method.POST);
	}
	
	public void Start(final String input, final SQResult resultCallback) {
			
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				
				if (errorString.equalsIgnoreCase(SQError.NoErr)) {
					JSONArray _records = serverResponse.optJSONArray("records");
					
					if (_records!=null && _records.length()>0) {
						for (int i = 0; i < _records.length(); i++){	
							JSONObject _record = _records.optJSONObject(i);
							JSONObject _standardAddresses;
							
							// Standard results keep their address parts under _source, with a
							// location array of [latitude, longitude].
							if ((_record != null) && (_record.optJSONObject("standardAddresses") != null)) {
								 _standardAddresses = _record.optJSONObject("standardAddresses");								 
								
								JSONArray _results = _standardAddresses.optJSONArray("results");						
								
								if (_results != null) {
									for (int j = 0; j < _results.length(); j++){
										JSONObject _result = _results.optJSONObject(j);
										// Any missing _source key makes the get calls throw, and
										// the empty catch drops only that result while the loop
										// continues.
										try{
											
											String _street, _area, _postCode;
											
											String name = "";
											_postCode = _result.getJSONObject("_source").getString("postcode");
											_street = _result.getJSONObject("_source").getString("street");
											_area = _result.getJSONObject("_source").getString("area");
											JSONArray ll = _result.getJSONObject("_source").getJSONArray("location");
											
											HubblePlace place = new HubblePlace();
											
											// A location with fewer than two values yields no
											// place.
											if ((ll != null) && (ll.length() > 1)) {
												double lat = ll.getDouble(0);
												double lon = ll.getDouble(1);
												place.coord = new GeoPoint(lat, lon);
												
												// The name joins the non-empty parts in the order
												// postcode, street, area, separated by ", ". For
												// example, postcode "AB1 2CD", an empty street and
												// area "Northfield" give "AB1 2CD, Northfield".
												if ((_postCode != null) && (!_postCode.equals("")))
													name += _postCode;
												
												if ((_street != null) && (!_street.equals(""))) {
													if (name.equals("")) {
														name += _street;
													}
													else {
														name += ", " + _street;
													}
												}
												
												if ((_area != null) && (!_area.equals(""))) {
													if (name.equals("")) {
														name += _area;
													}
													else {
														name += ", " + _area;
													}
												}
												
												// Entries whose parts are all empty are not added,
												// even though they have coordinates.
												if (!name.equals("")) {
													place.name = name;
													place.place_type = HubblePlace.Standard;
											
													places.add(place);
												}											
											}
										}
										catch (Exception e){		
										}
									}
								}								 
							}
							else if ((_record != null) && (_record.optJSONArray("customAddresses") != null)) {
								JSONArray _results = _record.optJSONArray("customAddresses");						
								
								if (_results != null) {
									for (int j = 0; j < _results.length(); j++){
										JSONObject _result = _results.optJSONObject(j);
										
										String name = _result.optString("name", null);
										double lat = _result.optDouble("lat", 0);
										double lng = _result.optDouble("lng", 0);
										
										// A custom address needs a name and non-zero coordinates.
										// A latitude or longitude of exactly 0 is treated the same
										// as a missing one, so such entries are skipped.
										if ((name != null) && (lat != 0) && (lng != 0)) {
										
									        try {
										        HubblePlace place = new HubblePlace();
										        
										        place.name = name;										        
										        place.coord = new GeoPoint(lat, lng);
										        place.place_type = HubblePlace.Custom;
										        
										        places.add(place);
									        }
											catch (Exception e){		
											}
										}
									}
								}								 
							}
						}
					}  
				}

				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_paces_failed) + "\n" + errorString;
				}
				
				resultCallback.onComplete();
			}
		};

		try {
			super.SetPath("hubble/search_address");
			
			JSONObject postDict = new JSONObject();
			postDict.put("keyword", input);
			
			super.SetPostParams(postDict);
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_paces_failed) + "\n" + e.getLocalizedMessage();
		}

		if (errorString.equals(SQError.NoErr)) {
			super.Start();
		} else
			resultCallback.onComplete();
	}
}
