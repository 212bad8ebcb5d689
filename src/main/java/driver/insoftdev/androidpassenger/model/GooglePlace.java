/*
 * Fills a place record from one Google Places JSON object, reading location, icon, name, id,
 * address, rating, review count, website, phone and types. Optional text fields fall back to ""
 * and numeric ones to 0. Any exception stops loading silently, so fields keep whatever values they
 * had.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePlace {

    public GeoPoint coord;
    public String iconURL;
    public String name;
    public String placeID;
    public String address;
    public double rating;
    public double reviews;
    public String website;
    public String phone;


    public ArrayList<String> types;

    /**
     * A null argument leaves the object untouched. Because coord is read first, a missing
     * geometry/location/lat/lng throws before any field changes. A missing "types" array throws
     * only after the earlier fields are set, so types alone keeps its old value.
     */
    public void loadDataFromPlaceDict(JSONObject placeDict) {
        if (placeDict != null) {
            try {
                coord = new GeoPoint(placeDict.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), placeDict.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                iconURL = placeDict.optString("icon", "");
                name = placeDict.optString("name", "");
                placeID = placeDict.optString("place_id", "");
                address = placeDict.optString("formatted_address", "");
                rating = placeDict.optDouble("rating", 0);
                // Holds the total number of user ratings, stored as a double.
                reviews = placeDict.optDouble("user_ratings_total", 0);
                website = placeDict.optString("website", "");
                phone = placeDict.optString("international_phone_number", "");

                // Gson turns the JSON array text into an ArrayList<String>, and the anonymous
                // TypeToken keeps the generic element type.
                types = new Gson().fromJson(placeDict.getJSONArray("types").toString(), new TypeToken<ArrayList<String>>() {
                }.getType());

            } catch (Exception ex) {
            }
        }
    }
}
