/*
 * Passenger account record as Gson reads and writes it, with most values kept as strings.
 * Booking_Obj copies id_client, email, name and mobile_number from the logged-in client into each
 * booking before a price request or a post.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Client implements Serializable {

    /**
     * Mapped from the JSON key "id"; Booking_Obj copies it into Booking.id_client.
     */
    @Expose
    @SerializedName("id")
    public String id_client;

    @Expose
    public Integer referral_id;

    @Expose
    public String title;

    @Expose
    public String street;

    @Expose
    public String postcode;

    @Expose
    public String city;

    @Expose
    public String name;

    @Expose
    public String last_login;

    @Expose
    public String created_at;

    @Expose
    public String updated_at;

    @Expose
    public String alternative_mobile;

    /**
     * Copied into Booking.passenger_mobile by Booking_Obj.
     */
    @Expose
    public String mobile_number;

    @Expose
    public String email;

    @Expose
    public String id_company;

    @Expose
    public String id_user_type;

    @Expose
    public String account_source;

    @Expose
    public String id_discount_rule;

    @Expose
    public String password;

    @Expose
    public String account_type;

    @Expose
    public Integer confirmed;

    @Expose
    public String referral_user;

    @Expose
    public String total_miles;

    @Expose
    public String residence_number;

    @Expose
    public String referral_code;

    @Expose
    public String online;

    @Expose
    public String news_subscribed;

    @Expose
    public String visit_number;

    @Expose
    public String is_registered;

    @Expose
    public String display_name_on_board;

    @Expose
    public String observations;

    @Expose
    public String miles_used;

    @Expose
    public String vat_charge_back;

}
