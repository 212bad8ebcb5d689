package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The driver's recorded positions for one booking, one list per status: on the way (DOW), at
 * pickup (DAP), passenger on board (POB) and done. All four lists are always present, so the
 * serialized form always carries the four arrays.
 */
public class TrackingHistory implements Serializable {

    @Expose
    public ArrayList<TrackingPoint> DOW = new ArrayList<>();

    @Expose
    public ArrayList<TrackingPoint> DAP = new ArrayList<>();

    @Expose
    public ArrayList<TrackingPoint> POB = new ArrayList<>();

    @Expose
    public ArrayList<TrackingPoint> Done = new ArrayList<>();

}
