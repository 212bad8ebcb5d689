/*
 * Payment state of a booking as Gson maps it; payment_status starts as CSPaymentStatus.Pending for
 * a new instance.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;

import java.io.Serializable;

public class Payment implements Serializable {

    @Expose
    public String payment_status = CSPaymentStatus.Pending;

    @Expose
    public String id_payment;

    @Expose
    public String order_id;

    @Expose
    public String created_at;

    @Expose
    public String updated_at;

}
