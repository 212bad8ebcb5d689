/*
 * Serializable data holder for one driver-to-car assignment, with online and availability flags,
 * position, radius, time range, plot zone, queue order and driver name. Ids, flags, position and
 * radius start as "0" and status as "1", while the remaining fields stay null until set.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DriverToCar implements Serializable {

    /**
     * Unlike the other ids, this one has no default and stays null until set.
     */
    @Expose
    public String id_driver_to_car;

    @Expose
    public String id_company = "0";
    @Expose
    public String id_driver = "0";
    @Expose
    public String id_car = "0";
    @Expose
    public String online = "0";
    @Expose
    public String available = "0";
    @Expose
    public String lat = "0";
    @Expose
    public String lng = "0";
    @Expose
    public String accuracy;
    @Expose
    public String speed;
    @Expose
    public String from_date;
    @Expose
    public String to_date;
    @Expose
    public String radius = "0";
    @Expose
    public String created_at;
    @Expose
    public String updated_at;
    @Expose
    public String id_plot_zone;
    @Expose
    public String order_number;
    /**
     * Defaults to "1", while online and available default to "0".
     */
    @Expose
    public String status = "1";
    @Expose
    public String first_name;
    @Expose
    public String last_name;
}
