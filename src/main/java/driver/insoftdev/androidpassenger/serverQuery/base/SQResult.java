package driver.insoftdev.androidpassenger.serverQuery.base;

/**
 * Called when a request or an action has finished; the caller reads the outcome from its own fields.
 */
public interface SQResult {
    void onComplete();
}
