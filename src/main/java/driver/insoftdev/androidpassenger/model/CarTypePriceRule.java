/*
 * Serializable link between a car type and a price rule, with a rule type and a client id.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CarTypePriceRule implements Serializable {

    /**
     * These static constants name the audience kinds that type can hold.
     */
    public static final String All = "all";
    public static final String Registered = "registered";
    public static final String Unregistered = "unregistered";

    /**
     * Starts as "0", which stays in place whenever no id_client value is set.
     */
    @Expose
    public String id_client = "0";

    @Expose
    @SerializedName("id")
    public String id_car_type_price_rule;
    @Expose
    public String id_car_type;
    @Expose
    public String id_price_rule;
    @Expose
    public String id_company;
    @Expose
    public String type;


}
