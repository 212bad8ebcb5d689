/*
 * Data holder for a discount voucher with start and stop dates, status, value, type and code. It
 * also has three local, unexposed fields for in-app tracking, all starting at zero. isValidVoucher
 * decides validity from the stop date and status only.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import driver.insoftdev.androidpassenger.Utilities;

import java.io.Serializable;
import java.util.Date;

public class Voucher implements Serializable {

    /**
     * Status is compared as a String, so only exactly "1" counts as active.
     */
    public static final String StatusActive = "1";
    public static final String StatusInactive = "0";

    /**
     * These are the values of type, by which a voucher is a fixed value or is based on the base or
     * total price.
     */
    public static final String TypeValue = "0";
    public static final String TypeBasePrice = "1";
    public static final String TypeTotalPrice = "2";

    @Expose
    @SerializedName("id")
    public String id_voucher;
    @Expose
    public String id_company;
    @Expose
    public String start;
    @Expose
    public String stop;

    @Expose
    public String status;

    @Expose
    public Double value;

    @Expose
    public String type;

    @Expose
    public String code;

    @Expose
    public String observation;

    @Expose
    public String uses;

    public Integer active_local = 0;
    public Integer uses_local = 0;

    public Double discount_local = 0.0;

    /**
     * True only when the parsed stop date is later than now and status equals "1". The start date
     * is not checked, so a voucher with a stop date tomorrow and status "1" counts as valid even
     * if it starts next week.
     */
    public boolean isValidVoucher() {
        return Utilities.getDateFromString(this.stop).compareTo(new Date()) > 0 && this.status.equals(StatusActive);
    }


}
