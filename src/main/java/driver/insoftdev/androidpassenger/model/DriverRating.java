/*
 * Serializable data holder for one rating that a client gave a driver for a booking. It holds a
 * driver score and a service score, both as Strings, plus feedback text.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DriverRating implements Serializable {

    /**
     * The JSON key is "id".
     */
    @Expose
    @SerializedName("id")
    public String id_rating;
    @Expose
    public String id_driver;
    @Expose
    public String id_client;
    @Expose
    public String driver_rating;
    @Expose
    public String service_rating;
    @Expose
    public String feed_back;
    @Expose
    public String id_booking;
    @Expose
    public String id_company;
}
