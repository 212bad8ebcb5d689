/*
 * Plain data holder for one vehicle record, with every value, including expiry dates and the CO2
 * figure, kept as a String and marked @Expose for Gson; it has no logic or checks.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

public class Car {

    @Expose
    public String id_car;
    @Expose
    public String id_company;
    @Expose
    public String id_type;
    @Expose
    public String model;
    @Expose
    public String color;
    @Expose
    public String reg_number;
    @Expose
    public String tax_road_expire;
    @Expose
    public String mot_expire;
    @Expose
    public String co2;
    @Expose
    public String phv_licence_number;
    @Expose
    public String phv_expire;
    @Expose
    public String picture;
    @Expose
    public String record_status;


}
