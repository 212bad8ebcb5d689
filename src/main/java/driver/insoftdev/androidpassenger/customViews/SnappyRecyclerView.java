package driver.insoftdev.androidpassenger.customViews;

import android.content.Context;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import driver.insoftdev.androidpassenger.adapters.HorizontalCarPickerAdapter;
import driver.insoftdev.androidpassenger.interfaces.IntegerBlock;

/**
 * RecyclerView that settles with the item nearest its centre in the centre, after a fling or a
 * drag. Once it rests on a new item the focus listener gets that item's index; for the looping
 * car picker this is the car index, not the adapter position.
 */
public class SnappyRecyclerView extends RecyclerView {

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private IntegerBlock onItemFocusListener;
    private int focusedPosition = NO_POSITION;

    public SnappyRecyclerView(Context context) {
        super(context);
        snapHelper.attachToRecyclerView(this);
    }

    public void setOnItemFocusListener(IntegerBlock onItemFocusListener) {
        this.onItemFocusListener = onItemFocusListener;
    }

    /**
     * Scrolls smoothly until view is centred. A null view (not laid out yet) is ignored.
     */
    public void scrollToView(View view) {
        if (view == null || getLayoutManager() == null) {
            return;
        }
        int[] distance = snapHelper.calculateDistanceToFinalSnap(getLayoutManager(), view);
        if (Math.abs(distance[0]) <= 1 && Math.abs(distance[1]) <= 1) {
            focusView(view);
        } else {
            smoothScrollBy(distance[0], distance[1]);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // A layout manager that picks its own fling target is followed; the snap then centres it
        if (getLayoutManager() instanceof ISnappyLayoutManager) {
            smoothScrollToPosition(((ISnappyLayoutManager) getLayoutManager()).getPositionForVelocity(velocityX, velocityY));
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            View centreView = snapHelper.findSnapView(getLayoutManager());
            if (centreView != null) {
                int[] distance = snapHelper.calculateDistanceToFinalSnap(getLayoutManager(), centreView);
                // Off centre, the snap helper scrolls on and a later idle state reports the item
                if (Math.abs(distance[0]) <= 1 && Math.abs(distance[1]) <= 1) {
                    focusView(centreView);
                }
            }
        }
    }

    private void focusView(View view) {
        int position = getChildAdapterPosition(view);
        if (position == NO_POSITION || position == focusedPosition) {
            return;
        }
        focusedPosition = position;

        int index = position;
        if (getAdapter() instanceof HorizontalCarPickerAdapter) {
            HorizontalCarPickerAdapter carAdapter = (HorizontalCarPickerAdapter) getAdapter();
            carAdapter.setFocusedPosition(position);
            index = carAdapter.getCarIndexForPosition(position);
        }

        if (onItemFocusListener != null) {
            onItemFocusListener.onComplete(index);
        }
    }
}
