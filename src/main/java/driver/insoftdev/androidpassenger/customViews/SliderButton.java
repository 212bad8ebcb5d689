/*
 * Draws a horizontal row of equal-width child slots, with a filled rectangle that slides under the
 * selected child. onMeasure finds the widest and tallest child, and onLayout places each child in
 * a slot of that size. onDraw moves the highlight toward the selected slot one step per frame and
 * keeps invalidating until it lands. A touch inside a child's hit rectangle, or a call to
 * setItemSelected, changes the selection and recolours the TextView children; only a touch
 * notifies the listener. The selected index is static, so every instance reads and writes the same
 * value.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;

// Custom button for panel selector

public class SliderButton extends LinearLayout {
    /**
     * Offset added to lastSliderPosition during a slide; the highlight's left edge is their sum,
     * and the offset goes back to 0 when a slide ends.
     */
    private float slider;
    private int maxChildWidth;
    private int maxChildHeight;
    /**
     * Left edge, in pixels, from which the current slide started; it is set to the target slot's
     * left bound when a slide finishes.
     */
    private int lastSliderPosition;
    private int height,width;
    private boolean isTablet;

    private static int selectedItemPosition;

    private final int NUMBER_OF_FRAMES_TO_SLIDE=2;

    private Paint paint;
    private ViewSelectedListener listener;

    /**
     * Pixels moved per frame: half the widest child, so crossing one slot takes two frames. For
     * example, 200 px slots give 100 px steps.
     */
    private float slideAmmount;
    private int backgroundColorOn;
    private int textColorOff;
    private int textColorOn;

    public SliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setWillNotDraw(false);
        paint=new Paint();
        initBackgroundColors(context,attrs);
        getDimensions();
    }

    private void getDimensions() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height= displayMetrics.heightPixels;
        isTablet = this.getResources().getBoolean(R.bool.isTablet);
    }

    /*
    * 0 - text color for on state
    * 1 - text color for off state
    * 2 - background color for on state
    * */
    private void initBackgroundColors(Context context, AttributeSet attrs) {
        // Attributes not set in XML fall back to the app's switcher colours, or to white for the
        // selected text.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwitcherButton, 0, 0);
        backgroundColorOn = a.getColor(R.styleable.SwitcherButton_sb2_backgroundColorOn, context.getResources().getColor(R.color.switcher_on_background_color));
        textColorOn = a.getColor(R.styleable.SwitcherButton_sb0_textColorOn, Color.WHITE);
        textColorOff=a.getColor(R.styleable.SwitcherButton_sb1_textColorOff,context.getResources().getColor(R.color.switcher_text_color));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        maxChildWidth=0;
        maxChildHeight=0;

        for (int i=0; i<getChildCount();i++){
            View currentChild=getChildAt(i);
            measureChildWithMargins(currentChild, widthMeasureSpec, 0, heightMeasureSpec, 0);
            maxChildWidth=Math.max(maxChildWidth,currentChild.getMeasuredWidth());
            maxChildHeight=Math.max(maxChildHeight,currentChild.getMeasuredHeight());
            // Recomputed inside the loop, so after the last child it holds half of the overall
            // widest width.
            slideAmmount=(float)maxChildWidth/ NUMBER_OF_FRAMES_TO_SLIDE;
        }
        // Width is one slot per child; for example, three children with the widest at 200 px
        // measure 600 px wide.
        setMeasuredDimension(getChildCount()*maxChildWidth,maxChildHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i=0;i<getChildCount();i++){
            View currentChild=getChildAt(i);
            // Each child gets slot i, from i*maxChildWidth to (i+1)*maxChildWidth, whatever its
            // own measured width.
            currentChild.layout(i * maxChildWidth, 0, maxChildWidth * (i + 1), maxChildHeight);
            // These widths, based on the screen width, are written into the layout params after
            // layout, so they only take effect on a later measure pass.
            if(isTablet)
                currentChild.getLayoutParams().width=width/8;
            else
                currentChild.getLayoutParams().width=width/4;
            currentChild.getLayoutParams().height= maxChildHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(backgroundColorOn);
        // Slots start at multiples of maxChildWidth and each step is half of it, so a slide
        // starting on a slot edge lands exactly on this bound. Trace with 200 px slots from slot 0
        // to slot 2: frames draw at 100, 200, 300 and 400, then the next frame matches 400 and
        // stops.
        int selectedItemPositionLeftBound=getSelectedItemPosition()*maxChildWidth;
        //slide ended
        if(Math.round(lastSliderPosition+slider)==(selectedItemPositionLeftBound)){
            //draw last frame of slider
            canvas.drawRect(selectedItemPositionLeftBound, 0, maxChildWidth + selectedItemPositionLeftBound, maxChildHeight, paint);
            lastSliderPosition = getSelectedItemPosition() * maxChildWidth;
            slider = 0;
        }
        else {
            // Moves toward the target slot by one step per frame, from where the highlight is now.
            if(lastSliderPosition+slider<selectedItemPositionLeftBound)
                slider+=slideAmmount;
            else
                slider-=slideAmmount;

            canvas.drawRect(lastSliderPosition+slider, 0, maxChildWidth+(lastSliderPosition+slider), maxChildHeight, paint);
            // Schedules the next frame; frames stop only once the branch above finds the target
            // reached.
            this.invalidate();
        }
        setTextColors(getSelectedItemPosition());
    }

    private static int getSelectedItemPosition() {
        return selectedItemPosition;
    }
    //configures the initially selected item position
    public void setItemSelected(int position){
        selectedItemPosition=position;
        // Selecting slot 0 clears the offset; any other position resets the slide base to the left
        // edge, so the highlight moves in from slot 0 plus any offset still held.
        if(position==0)
            slider =0;
        else
            lastSliderPosition =0;
        setTextColors(selectedItemPosition);
        invalidate();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Hit rectangles are in this layout's coordinates, which match the event's x and y; the
        // first child that contains the point wins.
        for(int i=0;i<getChildCount();i++){
            Rect rect=new Rect();
            View child=getChildAt(i);
            child.getHitRect(rect);
            if(rect.contains((int) event.getX(), (int) event.getY())){
                selectedItemPosition =i;
                setTextColors(i);

                if(listener!=null)
                    listener.onViewSelected(child);

                this.invalidate();
                break;
            }
        }
        // Returning false leaves the event with the children, so they still receive their own
        // touches.
        return false;
    }

    /**
     * Only TextView children are recoloured: the selected index gets textColorOn and the rest get
     * textColorOff.
     */
    private void setTextColors(int selectedItem) {
        for(int i=0;i<getChildCount();i++){
            View child=getChildAt(i);
            if(child instanceof TextView){
                ((TextView)child).setTextColor((i==selectedItem)?textColorOn:textColorOff);
            }
        }
    }

    public void setViewSelectedListener(ViewSelectedListener listener) {
        this.listener=listener;
    }
    public interface ViewSelectedListener{
        void onViewSelected(View view);
    }
}
