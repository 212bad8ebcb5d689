/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package driver.insoftdev.androidpassenger.fragments;

public class NetworkTrafficManager {


    public NetworkTrafficManager() {
        super();

    }
}
