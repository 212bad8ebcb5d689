package driver.insoftdev.androidpassenger.interfaces;

/**
 * Callback that receives a single boolean value.
 */
public interface BoolBlock {
    void onComplete(boolean value);
}
