/*
 * Asks the Google Places autocomplete endpoint for suggestions matching typed text and appends
 * each prediction to places as a new GooglePlace with its description and place ID. Start
 * assembles the url from the input, an optional location bias and radius, the app language and,
 * outside local testing, a country filter. It then runs the inherited GET with two listeners, and
 * both set errorString and call the callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import driver.insoftdev.androidpassenger.Config;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.model.GooglePlace;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GQPlacesAutocomplete extends ServerQuery
{
	/**
	 * Only appended to and never cleared here, so a second call on the same instance adds to the
	 * earlier suggestions.
	 */
	public ArrayList<GooglePlace>	places;
	public GeoPoint		location;
	public float 		radius;
	public String 		types;
	public int  requestNumber;
	
	public GQPlacesAutocomplete(Context c) 
	{
		super(c, Request.Method.GET);
		this.places = new ArrayList<GooglePlace>();
		this.location = null;
		this.radius = 0;
		this.types = "";
		this.requestNumber = 0;
	}


	public void Start(String literal, final SQResult callback) 
	{
		useDefaultCredentials = false;
		url = AppSettings.CSGoogleMapsApiURL + "maps/api/place/autocomplete/json?sensor=true&oe=UTF-8";
		// Uri.encode percent-encodes the typed text so spaces and symbols cannot break the query
		// string.
		url+="&input="+Uri.encode(literal);
		url+="&key="+AppSettings.getInstance().CSApiKeyGoogle;

		if( location != null )
			url+="&location="+location.latitude+","+location.longitude;

		// Radius is sent only when non-zero; a float of 5000 is written as &radius=5000.0.
		if( radius != 0 )
			url+="&radius="+radius;

		url+="&language="+AppSettings.getInstance().CSLocalizationLanguage;			
		// The country filter is added only when local testing is off and a non-empty short country
		// code is set.
		if(!Config.CSLocalTesting && 
				( 
						(AppSettings.getInstance().CSLocalizationCountryShort != null && 
						!AppSettings.getInstance().CSLocalizationCountryShort.equals("")
						))
		)
			url+="&components=country:" + AppSettings.getInstance().CSLocalizationCountryShort;

		errorString = SQError.NoErr;
		Start(new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject response) 
			{
				serverResponse = response;

				try
				{
					// Only an ok status, in any letter case, reads predictions; every other status
					// sets the localized failure text and adds nothing.
					if( serverResponse.getString("status").toLowerCase().equals("ok")  )
					{
						GooglePlace somePlace;
						JSONArray predictions = serverResponse.getJSONArray("predictions");

						for(int i=0 ; i<predictions.length();i++)
						{
							JSONObject placeDict = predictions.getJSONObject(i);

							somePlace = new GooglePlace();
							somePlace.address = placeDict.getString("description");
							somePlace.placeID = placeDict.getString("place_id");

							places.add(somePlace);
						}
					}
					else
					{
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_paces_failed);
					}
				}
				catch(Exception e)
				{
					// A prediction missing description or place_id stops the loop, so places keeps
					// the entries read before it and errorString holds the raw exception message.
					errorString = e.getLocalizedMessage();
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

						errorString = error.getLocalizedMessage();

						if( callback != null )
							callback.onComplete();						
					}
				});
	}
	
	

}
