/*
 * Loads the ratings for one driver with a GET request filtered by id_driver and parses the records
 * array into DriverRating objects with Gson. Start adds the query filter first and only sets the
 * path and starts the base query if that succeeded. Otherwise resultCallback fires at once with an
 * unexpected-error message. The handler assigned to sqResultBase reads the _meta count and the
 * records array from the response.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.DriverRating;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;

public class SQGetRatings extends ServerQuery {

	public ArrayList<DriverRating> ratings = new ArrayList<DriverRating>();
	
	public SQGetRatings(Context _context) {
		super(_context, Request.Method.GET);
	}

	public void Start(final String id_driver, final SQResult resultCallback) {
		
		sqResultBase = new SQResult() {
			@Override
			public void onComplete() {
				if (errorString.equalsIgnoreCase(SQError.NoErr)) {
					try {
						
						int ratingsCount = serverResponse.getJSONObject("_meta").getInt("count");
						
						// When count is zero, the list stays the empty one created with the
						// object. Otherwise it is replaced by a new list built from the whole
						// records array, whatever its length.
						if (ratingsCount > 0){
							JSONArray ratingsJsonArray = serverResponse.getJSONArray("records");
							
							ratings = new Gson().fromJson(ratingsJsonArray.toString(), 
					                new TypeToken<ArrayList<DriverRating>>(){}.getType());
						}
						
					} catch (Exception e) {
						errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
					}
				}
				
				if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
					errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_ratings_failed) +"\n"+ errorString;
				}
				resultCallback.onComplete();
			}
		};

		try {
			// Filters rows whose id_driver equals the given id.
			super.AddQuery("id_driver", id_driver, "=");
		} catch (Exception e) {
			errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
		}

		if (errorString.equals(SQError.NoErr)) {
			super.SetPath("driver_rating");
			super.Start();
		} else
			resultCallback.onComplete();
	}
}
