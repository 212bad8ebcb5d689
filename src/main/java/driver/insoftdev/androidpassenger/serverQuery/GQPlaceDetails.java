/*
 * Fetches one place's details from the Google Places details endpoint and writes them into the
 * caller's GooglePlace. StartRequest builds the GET url from the place ID and the app key, then
 * passes two listeners to the inherited Start. Both listeners set errorString and then call the
 * callback, which carries no data, so callers read resultedPlace and errorString afterwards.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.model.GooglePlace;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class GQPlaceDetails extends ServerQuery
{
	public GeoPoint		location;
	public float 		radius;
	public String 		types;
	public GooglePlace 	resultedPlace; 


	public GQPlaceDetails(Context c) {
		super(c, Request.Method.GET);
		this.location = null;
		this.radius = 0;
		this.types = "";
	}

	public void StartRequest(final GooglePlace place,final SQResult callback) 
	{
		useDefaultCredentials = false;
		url = AppSettings.CSGoogleMapsApiURL + "maps/api/place/details/json";
		url+="?placeid="+place.placeID;
		url+="&key="+AppSettings.getInstance().CSApiKeyGoogle;
		// Reset before each request so a message left from an earlier run does not make this one
		// look failed.
		errorString = SQError.NoErr;
		Start(new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response) 
			{
				serverResponse = response;

				try
				{

					// resultedPlace is the very object passed in, so the caller's place is filled
					// in place; if the response lacks a result object, getJSONObject throws before
					// loading, the place stays unchanged and errorString gets the localized
					// failure plus the exception text.
					resultedPlace = place;
					resultedPlace.loadDataFromPlaceDict(serverResponse.getJSONObject("result"));

				}
				catch(Exception e)
				{
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_address_details_failed) + "\n" + e.getLocalizedMessage();
				}
				if( callback != null )
					callback.onComplete();						
			}
		}
				, new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error) 
					{
						serverResponse = null;

						// Uses the generic unexpected-error text when Volley's error has no
						// message, so the joined string never ends in null.
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_address_details_failed) + "\n" + (error.getLocalizedMessage()!=null?error.getLocalizedMessage():LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));					
						
						if( callback != null )
							callback.onComplete();						
					}
				});

	}




}
