/*
 * Plain holder for hand and check-in luggage counts, both boxed and null until set.
 */
package driver.insoftdev.androidpassenger.model;

public class LuggageHolder {

    public Integer hand_luggage;
    public Integer checkin_luggage;

}
