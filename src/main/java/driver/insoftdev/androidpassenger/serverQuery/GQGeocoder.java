package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse geocodes a position through the Google Geocoding API. Address1 (street and number) and
 * City are read from the first result.
 */
public class GQGeocoder extends ServerQuery
{
	public String Address1;
	public String City;

	public GQGeocoder(Context c)
	{
		super(c, Request.Method.GET);
		this.Address1 = "";
		this.City = "";
	}

	/**
	 * The callback runs on both success and failure. Compare errorString with SQError.NoErr to
	 * tell them apart.
	 */
	public void StartRequest(final LatLng position, final SQResult callback)
	{
		useDefaultCredentials = false;
		url = AppSettings.CSGoogleMapsApiURL + "maps/api/geocode/json";
		url+="?latlng="+position.latitude+","+position.longitude;
		url+="&key="+AppSettings.getInstance().CSApiKeyGoogle;
		errorString = SQError.NoErr;
		Start(new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				serverResponse = response;

				try
				{
					// Any status other than "OK", such as ZERO_RESULTS, is a failure.
					if( serverResponse.getString("status").equalsIgnoreCase("ok") )
						readAddress(serverResponse.getJSONArray("results").getJSONObject(0));
					else
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_address_for_coords_failed);
				}
				catch(Exception e)
				{
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_address_for_coords_failed) + "\n" + e.getLocalizedMessage();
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

						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_address_for_coords_failed) + "\n" + (error.getLocalizedMessage()!=null?error.getLocalizedMessage():LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));

						if( callback != null )
							callback.onComplete();
					}
				});
	}

	/**
	 * Address1 is the first part of formatted_address, which keeps the street number where the
	 * country writes it ("10 Downing Street", "Calle Mayor 5"); without one it is built from the
	 * route and street number. City is the locality, else the postal town, else the first
	 * administrative area.
	 */
	private void readAddress(JSONObject result) throws Exception
	{
		String streetNumber = "";
		String route = "";
		String locality = "";
		String postalTown = "";
		String area = "";

		JSONArray components = result.getJSONArray("address_components");
		for(int i=0 ; i<components.length() ; i++)
		{
			JSONObject component = components.getJSONObject(i);
			JSONArray types = component.optJSONArray("types");
			String name = component.optString("long_name", "");
			for(int j=0 ; types != null && j<types.length() ; j++)
			{
				String type = types.getString(j);
				if( type.equals("street_number") ) streetNumber = name;
				else if( type.equals("route") ) route = name;
				else if( type.equals("locality") ) locality = name;
				else if( type.equals("postal_town") ) postalTown = name;
				else if( type.equals("administrative_area_level_1") ) area = name;
			}
		}

		String formattedAddress = result.optString("formatted_address", "");
		if( !formattedAddress.equals("") )
			Address1 = formattedAddress.split(",")[0].trim();
		else
			Address1 = (route + " " + streetNumber).trim();

		if( !locality.equals("") ) City = locality;
		else if( !postalTown.equals("") ) City = postalTown;
		else City = area;
	}

}
