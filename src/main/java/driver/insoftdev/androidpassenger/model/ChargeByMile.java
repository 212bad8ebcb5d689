/*
 * Serializable data holder for one per-mile charge of a price rule, with its mile threshold,
 * charge and type.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChargeByMile implements Serializable {

    public static final String TypePerUnit = "per unit";
    public static final String TypePerTotal = "per total";

    /**
     * The JSON key is "id_chargebymile", which differs from the field name.
     */
    @Expose
    @SerializedName("id_chargebymile")
    public String id_charge_by_mile;
    @Expose
    public String id_price_rule;
    @Expose
    public String id_company;
    @Expose
    public String milesthreshold;
    @Expose
    public String charge;
    @Expose
    public String type;


}
