/*
 * Plain holder for passenger, infant and child counts and a wheelchair flag, all boxed and null
 * until set.
 */
package driver.insoftdev.androidpassenger.model;

public class PassengersHolder {

    public Integer passengers;
    public Integer infants;
    public Integer children;
    public Boolean wheelchair;

}
