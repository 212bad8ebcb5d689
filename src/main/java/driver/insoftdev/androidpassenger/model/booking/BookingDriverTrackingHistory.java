/*
 * Driver tracking record for a booking, whose points travel to and from the server as one JSON
 * string in serverDetails. prepareForPost turns the local trackingDetails into that string, and
 * createLocalDetails parses it back into four point lists keyed DOW, DAP, POB and Done. localID
 * and trackingDetails carry no @Expose, so a Gson that requires the annotation leaves them out.
 */
package driver.insoftdev.androidpassenger.model.booking;

import android.text.format.Time;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class BookingDriverTrackingHistory implements Serializable {

    @Expose
    public String id_booking;

    @Expose
    public Time dateCreated;

    @Expose
    @SerializedName("id")
    public String id_tracking;

    @Expose
    public Time waitingTimeTimestamp;

    @Expose
    public Integer waitingTimeTotal = 0;

    @Expose
    public String id_company;

    @Expose
    @SerializedName("details")
    public String serverDetails;

    public Integer localID;
    public TrackingHistory trackingDetails = new TrackingHistory();

    public void prepareForPost(){
        this.serverDetails = Utilities.objectToJsonString(trackingDetails);
    }

    public void createLocalDetails(){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(this.serverDetails);
            this.trackingDetails = new TrackingHistory();
            // The TypeToken keeps the list's element type for Gson; without it the points would
            // come back as maps instead of TrackingPoint objects.
            Type trackingPointListType = new TypeToken<ArrayList<TrackingPoint>>(){}.getType();
            this.trackingDetails.DOW = new Gson().fromJson(jsonObject.getJSONArray("DOW").toString(), trackingPointListType);
            this.trackingDetails.DAP = new Gson().fromJson(jsonObject.getJSONArray("DAP").toString(), trackingPointListType);
            this.trackingDetails.POB = new Gson().fromJson(jsonObject.getJSONArray("POB").toString(), trackingPointListType);
            this.trackingDetails.Done = new Gson().fromJson(jsonObject.getJSONArray("Done").toString(), trackingPointListType);
        } catch (Exception e) {
            // Any failure, such as a null serverDetails or a missing key, drops the lists already
            // parsed and leaves empty details.
            this.trackingDetails = new TrackingHistory();
        }
    }

}
