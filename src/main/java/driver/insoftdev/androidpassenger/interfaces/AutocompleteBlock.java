/*
 * Callback receiving untyped results, an int source, and an error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import java.util.ArrayList;

public interface AutocompleteBlock {
    void onComplete(ArrayList results, int source, String errorString);
}
