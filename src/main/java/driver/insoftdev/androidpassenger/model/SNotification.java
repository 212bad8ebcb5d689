/*
 * Serializable data holder for one outgoing notification, naming a template by type and name with
 * its recipient and request parameters.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class SNotification implements Serializable {

    @Expose
    @SerializedName("id")
    public String id_object;
    /**
     * Declared as Object, so it can hold any value for the recipient.
     */
    @Expose
    public Object to;
    @Expose
    public String template_type;
    @Expose
    public String template_name;
    /**
     * An org.json JSONObject, not a Gson type.
     */
    @Expose
    public JSONObject req_params;


}
