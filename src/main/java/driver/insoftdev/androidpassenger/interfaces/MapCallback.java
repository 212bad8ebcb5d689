package driver.insoftdev.androidpassenger.interfaces;

import java.util.Map;

/**
 * Callback receiving an error string and an untyped Map of results.
 */
public interface MapCallback {
    void onComplete(String errorString, Map resultMap);
}
