/*
 * Data holder for a stored payment card, linked to a client and holding owner, address, country
 * and details as Strings.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SCCardDetails {

    /**
     * The JSON key is "id".
     */
    @Expose
    @SerializedName("id")
    public String id_card;

    @Expose
    public String id_client;

    @Expose
    public String address;

    @Expose
    public String card_owner;

    @Expose
    public String country;

    @Expose
    public String details;


}
