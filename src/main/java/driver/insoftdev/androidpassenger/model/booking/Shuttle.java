/*
 * Shuttle options of a booking; return_booking maps to the JSON key "return", a reserved word in
 * Java.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Shuttle implements Serializable {

    @Expose
    @SerializedName("return")
    public Boolean return_booking = false;

    @Expose
    public String checkin_luggage = "0";

    @Expose
    public String hand_luggage = "0";

}
