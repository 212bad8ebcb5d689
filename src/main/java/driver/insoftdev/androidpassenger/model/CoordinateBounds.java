/*
 * Four boxed Double edges of a coordinate box; each stays null until it is set.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

public class CoordinateBounds {
    @Expose
    public Double north;

    @Expose
    public Double south;

    @Expose
    public Double west;

    @Expose
    public Double east;


}
