/*
 * Payment option data for Gson; each field is marked @Expose for serialization.
 */
package driver.insoftdev.androidpassenger.managers;

import com.google.gson.annotations.Expose;

public class PaymentMethod {

    @Expose
    public Boolean enabled;

    @Expose
    public String name;

    @Expose
    public String friendlyName;

}
