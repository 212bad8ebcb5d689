package driver.insoftdev.androidpassenger.model;

import java.io.Serializable;

/**
 * A plain latitude/longitude pair in decimal degrees, with no map library behind it.
 */
public class GeoPoint implements Serializable {

    public double latitude;

    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
