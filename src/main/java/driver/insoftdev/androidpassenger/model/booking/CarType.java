/*
 * A company's car type as Gson reads it; car_type comes from the JSON key "type".
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarType {

    @Expose
    public String id_company;

    /**
     * Copied into Booking.id_car_type by Booking_Obj.prepareForPrice for non-shuttle bookings.
     */
    @Expose
    public String id_type;

    @Expose
    public String car_list;

    @Expose
    public Integer hand_luggage;

    @Expose
    public Integer checkin_luggage;

    @Expose
    public String picture;

    @Expose
    public String record_status;

    @Expose
    @SerializedName("type")
    public String car_type;

    @Expose
    public Integer seats_number;

}
