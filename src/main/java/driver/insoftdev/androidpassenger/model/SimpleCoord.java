/*
 * Serializable latitude and longitude pair kept as Strings, used for route endpoints and route
 * points.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SimpleCoord implements Serializable {

    @Expose
    public String lat;

    @Expose
    public String lng;


}
