package driver.insoftdev.androidpassenger.gestures;

import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

/**
 * Attaches itself to a view and runs the action added for each recognised gesture. A null view
 * gets no listener, and its actions never run. Codes: 0 swipe left, 1 swipe right, 2 swipe up,
 * 3 swipe down, 4 tap, 5 long press.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    public static final int SwipeLeft = 0;
    public static final int SwipeRight = 1;
    public static final int SwipeUp = 2;
    public static final int SwipeDown = 3;
    public static final int Tap = 4;
    public static final int LongPress = 5;

    private final SparseArray<SQResult> touchEvents = new SparseArray<>();
    private GestureDetector gestureDetector;
    private int minSwipeDistance;
    private int minSwipeVelocity;

    public GestureListener(View view) {
        if (view != null) {
            gestureDetector = new GestureDetector(view.getContext(), this);
            minSwipeDistance = (int) (50 * view.getResources().getDisplayMetrics().density);
            minSwipeVelocity = ViewConfiguration.get(view.getContext()).getScaledMinimumFlingVelocity();
            view.setOnTouchListener(this);
        }
    }

    /**
     * A later action for the same code replaces the earlier one.
     */
    public void addTouchEvent(int touchEvent, SQResult action) {
        touchEvents.put(touchEvent, action);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are only taken while there is an action to run, so a view without actions keeps
        // its own handling.
        return touchEvents.size() > 0 && gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return runTouchEvent(Tap);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        runTouchEvent(LongPress);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();

        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
                return runTouchEvent(dx < 0 ? SwipeLeft : SwipeRight);
            }
        } else if (Math.abs(dy) > minSwipeDistance && Math.abs(velocityY) > minSwipeVelocity) {
            return runTouchEvent(dy < 0 ? SwipeUp : SwipeDown);
        }
        return false;
    }

    private boolean runTouchEvent(int touchEvent) {
        SQResult action = touchEvents.get(touchEvent);
        if (action != null) {
            action.onComplete();
            return true;
        }
        return false;
    }
}
