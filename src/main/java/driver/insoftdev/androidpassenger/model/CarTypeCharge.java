/*
 * Serializable data holder for the extra charges tied to one price rule, such as card payment,
 * stops, waiting time, baby seat, discount, fees and VAT. Every amount is a String, so callers
 * parse the numbers themselves.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CarTypeCharge implements Serializable {

    /**
     * These static constants are not written by Gson, which skips static fields; they name the two
     * kinds of charge_type.
     */
    public static final String ChargeValue = "value";
    public static final String ChargePercent = "percent";

    /**
     * The JSON key is "id", not the field name.
     */
    @Expose
    @SerializedName("id")
    public String id_car_type_charge;
    @Expose
    public String id_price_rule;
    @Expose
    public String id_company;
    @Expose
    public String charge_type;
    @Expose
    public String car_charge;
    @Expose
    public String extra_card_payment;
    @Expose
    public String stop_on_the_way;
    @Expose
    public String extra_waiting_time;
    @Expose
    public String uncharged_extra_waiting_time;
    @Expose
    public String baby_seat;
    @Expose
    public String discount;
    @Expose
    public String administration_fee;
    @Expose
    public String vat;
    @Expose
    public String duration_charge;


}
