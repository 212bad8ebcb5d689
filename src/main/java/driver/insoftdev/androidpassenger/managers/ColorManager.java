/*
 * Static helpers that color Android views by loading a rounded-corner drawable resource, applying
 * a color filter and setting it as the view's background. They also map booking status strings to
 * color strings, hold the app's theme colors, and load its typefaces when the class is first
 * initialized. The String overloads parse the color and then apply it the same way as the int
 * versions.
 */
package driver.insoftdev.androidpassenger.managers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;

public class ColorManager {

    public static void setColorForImageView(ImageView imageView, int color){
        // SRC_ATOP paints the color only over the image's opaque pixels, so transparent areas stay
        // transparent.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static void setColorForImageView(ImageView imageView, String color){
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name, and throws
        // IllegalArgumentException on anything else; every String overload here passes that
        // exception on.
        imageView.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    public static void setColorForTextView(TextView textView, String color){
        textView.setTextColor(Color.parseColor(color));
    }

    public static void setColorForButton(Button button, int color){
        // Each call loads a fresh copy of the controls drawable through AppSettings' default
        // context, and the text is set to white whatever the fill color.
        Drawable normal = AppSettings.getDefaultContext().getResources().getDrawable(R.drawable.background_round_corners_controls);
        normal.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        button.setBackgroundColor(Color.TRANSPARENT);
        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(normal);
        } else {
            button.setBackground(normal);
        }
        button.setTextColor(Color.WHITE);
    }

    public static void setColorForButton(Button button, String color){
        setColorForButton(button, Color.parseColor(color));
    }


    /**
     * Repeats the steps of setColorForButton for any TextView, so a change to one of the two
     * methods does not carry over to the other.
     */
    public static void setColorForTextViewButton(TextView button, String color){
        Drawable normal = AppSettings.getDefaultContext().getResources().getDrawable(R.drawable.background_round_corners_controls);
        normal.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(normal);
        } else {
            button.setBackground(normal);
        }
        button.setTextColor(Color.WHITE);
    }

    public static void setSubviewColor(View view){
        // Reads subviewsColor when called, so a theme value assigned to that field beforehand is
        // the one applied.
        ColorManager.setViewColor(view, subviewsColor);
    }

    public static void setViewColor(View view, String color){
        ColorManager.setViewColor(view, Color.parseColor(color));
    }

    public static void setViewColor(View view, int color){
        Drawable normal = AppSettings.getDefaultContext().getResources().getDrawable(R.drawable.background_round_corners);
        normal.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(normal);
        } else {
            view.setBackground(normal);
        }
    }

    public static void setViewColor(View view, int color, int tintColor, PorterDuff.Mode colorMode){
        // The cast below requires this resource to be a GradientDrawable. mutate() gives this
        // drawable its own state, so setColor does not change other views that share the resource.
        Drawable normal = AppSettings.getDefaultContext().getResources().getDrawable(R.drawable.background_round_corners);
        // The base color fills the shape, so that the tint filter below applies on top of it.
        ((GradientDrawable) normal.mutate()).setColor(color);
        // The tint's own alpha is replaced by 0.67 of full opacity: 255 × 0.67 = 170.85, which
        // truncates to 170.
        float maskAlpha = 0.67f;
        normal.setColorFilter(Color.argb((int)(255.f*maskAlpha), Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)), colorMode);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(normal);
        } else {
            view.setBackground(normal);
        }
    }


    /**
     * Moves each RGB channel toward 255 by the fraction k (channel × (1−k) + 255 × k, truncated)
     * and keeps the alpha. For red 100 and k = 0.5: 100 × 0.5 / 255 + 0.5 = 0.696, times 255 is
     * 177.5, giving 177. k = 0 keeps the color and k = 1 gives white.
     */
    public static int getDarkerColor(int color, float k){
        int r = (int)(((float)Color.red(color)*(1.f-k)/255.f + k)*255.f);
        int g = (int)(((float)Color.green(color)*(1.f-k)/255.f + k)*255.f);
        int b = (int)(((float)Color.blue(color)*(1.f-k)/255.f + k)*255.f);
        return Color.argb(Color.alpha(color),r,g,b);
    }


    /**
     * Color.rgb sets alpha to 255, so toHexString gives eight digits, "ff00bfff". Dropping the
     * first two leaves "#00bfff".
     */
    public static String bookingStatusColorAllocated = "#"+Integer.toHexString(Color.rgb(0, 191, 255)).substring(2);
    public static String bookingStatusColorCanceled = "red";
    public static String bookingStatusColorDone = "green";
    public static String bookingStatusColorDOW = "yellow";
    public static String bookingStatusColorConfirmed = "#ffb7fc";
    public static String bookingStatusColorDAP = "#76a8ff";
    public static String bookingStatusColorPOB = "#ffd496";
    public static String bookingStatusColorUnnalocated = "blue";


    public static String getColorForBookingStatus(String bookingStatus){
        String color;
        // Matching is exact and case-sensitive. Any unlisted status falls to the unallocated
        // color, and a null status throws NullPointerException in the string switch.
        switch (bookingStatus){
            case "Allocated":
                color = ColorManager.bookingStatusColorAllocated;
                break;
            case "Cancelled":
                color = ColorManager.bookingStatusColorCanceled;
                break;
            case "Done":
                color = ColorManager.bookingStatusColorDone;
                break;
            case "DOW":
                color = ColorManager.bookingStatusColorDOW;
                break;
            case "Confirmed":
                color = ColorManager.bookingStatusColorConfirmed;
                break;
            case "DAP":
                color = ColorManager.bookingStatusColorDAP;
                break;
            case "POB":
                color = ColorManager.bookingStatusColorPOB;
                break;
            default:
                color = ColorManager.bookingStatusColorUnnalocated;
                break;
        }
        return color;
    }


    /**
     * Theme colors are public mutable statics stored as color strings. Reassigning one affects
     * only calls that read it afterwards.
     */
    public static String backgroundColor = "#FFFFFF";

    public static String subviewsColor = "#FFFFFF";

    public static String controlsColor = "#1E9BFF";

    public static String textColor = "#555555";
    public static String inputTextColor = "#555555";

    public static String labelsColor = "#808080";

    public static String shadowColor = "#FF5252";


    // Fonts

    public static Typeface appFont_regular = Typeface.createFromAsset(AppSettings.getDefaultContext().getAssets(), "fonts/texgyreheros-regular.otf");
    /**
     * The fonts load when the class is first initialized, on the first use of any static member.
     * AppSettings' default context must already be available at that point, or initialization
     * fails.
     */
    public static Typeface appFont_bold = Typeface.createFromAsset(AppSettings.getDefaultContext().getAssets(),  "fonts/texgyreheros-bold.otf");
    public static Typeface appFont_bold_italic = Typeface.createFromAsset(AppSettings.getDefaultContext().getAssets(),  "fonts/texgyreheros-bolditalic.otf");
    public static Typeface appFont_italic = Typeface.createFromAsset(AppSettings.getDefaultContext().getAssets(),  "fonts/texgyreheros-italic.otf");


}
