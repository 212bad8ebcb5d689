/*
 * Serializable latitude and longitude pair, both kept as Strings.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ServerCoord implements Serializable {

    @Expose
    public String lat;

    @Expose
    public String lng;


}
