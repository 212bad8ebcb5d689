package driver.insoftdev.androidpassenger.interfaces;

/**
 * Callback with one Integer; SnappyRecyclerView passes the focused item's index to it.
 */
public interface IntegerBlock {
    void onComplete(Integer integer);
}
