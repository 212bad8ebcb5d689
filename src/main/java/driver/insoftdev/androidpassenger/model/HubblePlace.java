/*
 * Plain holder for a named place with a coordinate and an int place_type.
 */
package driver.insoftdev.androidpassenger.model;

public class HubblePlace {

    /**
     * These are the values used for place_type; a new object starts at 0, which is Undefined.
     */
    public static final int Undefined = 0;
    public static final int Standard = 1;
    public static final int Custom = 2;

    public int place_type;
    public String name;
    public GeoPoint coord;

}
