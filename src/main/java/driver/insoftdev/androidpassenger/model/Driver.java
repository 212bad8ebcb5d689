/*
 * Data holder for a driver, their active car and car assignment, and their ratings. Most String
 * fields start as "0" or "" so that unset values are never null. The one method with logic,
 * setRatings, stores a rating list and recomputes average_rating from it. The clone override lets
 * callers copy a driver.
 */
package driver.insoftdev.androidpassenger.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Driver implements Cloneable {

    @Expose
    @SerializedName("id")
    public String id_driver;
    @Expose
    public String id_company;

    @Expose
    public Car activeCar;
    @Expose
    public DriverToCar activeDriverToCar;

    @Expose
    public ArrayList<DriverRating> ratings;

    /**
     * Boxed Boolean that starts as false rather than null.
     */
    @Expose
    public Boolean isAvailable = false;

    @Expose
    public String id_user_type = "5";

    public Bitmap driverPicture;

    @Expose
    public String accuracy = "0";

    @Expose
    public String booking_flat_rate = "0";

    @Expose
    public String booking_percent_rate = "0";

    @Expose
    public String campagn_participant = "0";

    @Expose
    public String campagn_shift = "";

    @Expose
    public String car_insurance = "";

    @Expose
    public String contract_type = "";

    @Expose
    public String created_at = "";

    @Expose
    public String date_of_birth = "";

    @Expose
    public String debt = "0";

    @Expose
    public String driver_licence_expire = "";

    @Expose
    public String driver_licence_number = "";

    @Expose
    public String email = "";

    @Expose
    public String extra_charge = "0";

    @Expose
    public String first_name = "";

    @Expose
    public String full_address = "";

    @Expose
    public String jobs_done = "0";

    @Expose
    public String last_name = "";

    @Expose
    public String lat = "0";

    @Expose
    public String lng = "0";

    @Expose
    public String mobile_number = "";

    @Expose
    public String monthly_flat_rate = "0";

    @Expose
    public String nationality = "";

    @Expose
    public String ni_number = "";

    /**
     * Unlike most fields here, password has no default and stays null until set.
     */
    @Expose
    public String password;

    @Expose
    public String pco_expire = "";

    @Expose
    public String pco_licence_number = "";

    @Expose
    public String picture = "";

    @Expose
    public String postcode = "";

    @Expose
    public String speed = "0";

    @Expose
    public String status = "0";

    @Expose
    public String tag = "";

    @Expose
    public String updated_at = "";

    @Expose
    public String working_shift = "";

    @Expose
    public String average_rating = "0";


    @Expose
    public String complete_picture_url;


    /**
     * Object.clone copies field values, so the copy shares the same Car, DriverToCar, rating list
     * and Bitmap objects as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The list must not be null, because size() is called on it. A rating that fails to parse adds
     * nothing but still counts in the divisor. For example, "4", "5" and "x" give 9 / 3 = 3.0,
     * stored as "3.0".
     */
    public void setRatings(ArrayList<DriverRating> ratings) {
        this.ratings = ratings;
        Float rating = 0.0f;
        if (ratings.size() > 0) {
            for (DriverRating aRating : ratings) {
                try {
                    rating += Float.parseFloat(aRating.driver_rating);
                } catch (Exception e) {
                }
            }
            // Float division gives the mean, so "4" and "5" give "4.5".
            rating = rating / ratings.size();
            this.average_rating = "" + rating;
        } else {
            // An empty list resets the average to "0" instead of dividing by zero.
            this.average_rating = "0";
        }
    }
}
