/*
 * Declares one method that turns an X and Y velocity into a position.
 */
package driver.insoftdev.androidpassenger.customViews;

public interface ISnappyLayoutManager {
    int getPositionForVelocity(int velocityX, int velocityY);

}
