package driver.insoftdev.androidpassenger.customViews;

import android.widget.LinearLayout;

/**
 * View that shows journey info.
 */
public class JourneyInfoView {

    /**
     * Define instance caching variables.
     */
    LinearLayout viewLayout;
    /**
     * This starts false, so the view counts as shown until told otherwise.
     */
    boolean isHidden = false;

    /**
     * Method used to hide view animated.
     * @param animated - whether to animate.
     */
    public void hideViewAnimated(boolean animated) {
    }

    /**
     * Method used to show view animated.
     * @param animated - whether to animate.
     */
    public void showViewAnimated(boolean animated) {
    }
}
