/*
 * Builds a styled card for the driver assigned to a booking: photo, full name, car details, and
 * call and message buttons. The constructor does all the work. It inflates the layout from the
 * given activity, colours and sizes its views, starts the photo load and wires both buttons to
 * MenuActivity helpers. Callers then attach the public mainView themselves.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import driver.insoftdev.androidpassenger.MenuActivity;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

/**
 * Custom view to show Driver profile tracking information.
 */
public class DriverProfileTracking {
    /**
     * Root of the inflated layout; it has no parent until a caller adds it to a container.
     */
    public View mainView;

    /**
     * Define instance caching variables.
     */
    private Driver driver;
    /**
     * Kept on the instance, but the click listeners use the final constructor parameters instead.
     */
    private Booking_Obj booking;

    /**
     * Construction method of DriverProfileTracking class.
     * @param driver - driver object
     * @param booking - booking object
     * @param context - context
     */
    @SuppressWarnings("deprecation")
    public DriverProfileTracking(final Driver driver, final Booking_Obj booking, Activity context) {

        mainView = context.getLayoutInflater().inflate(R.layout.driver_profile_tracking, null);
        this.driver = driver;
        this.booking = booking;

        ImageView driverImage = (ImageView)mainView.findViewById(R.id.driverImage);
        ImageView driverImageBackground = (ImageView) mainView.findViewById(R.id.backgroundDriverImage);

        ImageView callButton = (ImageView) mainView.findViewById(R.id.imageButton1);
        ImageView messagesButton = (ImageView) mainView.findViewById(R.id.imageButton2);
        TextView title = (TextView) mainView.findViewById(R.id.titleTextView);
        TextView description = (TextView)mainView.findViewById(R.id.descriptionTextView);

        mainView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.driver_tracking_view_background, null));
        callButton.setImageResource(R.drawable.phone_icon);
        messagesButton.setImageResource(R.drawable.double_dialog_icon);

        ColorManager.setColorForImageView(callButton, Color.WHITE);
        ColorManager.setColorForImageView(messagesButton, Color.WHITE);

        title.setTextColor(Color.WHITE);
        description.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        // The description is one sp smaller than the title, which also gets the app's bold font.
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize()-1);
        title.setTypeface(ColorManager.appFont_bold, Typeface.NORMAL);

        // The bundled avatar shows until the image loader, which works asynchronously, replaces it
        // with the driver's picture requested at 80 by 192 pixels.
        driverImage.setImageResource(R.drawable.default_avater);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(driver.complete_picture_url, driverImage, new ImageSize(80, 192));

        title.setText(driver.first_name + " " + driver.last_name);
        // Three lines: car model, colour and registration; driver.activeCar must be set, since it
        // is read without a check.
        description.setText(driver.activeCar.model + "\n" + driver.activeCar.color + "\n" + driver.activeCar.reg_number);
        driverImageBackground.setImageResource(R.drawable.white_image);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Placing the call is left to MenuActivity, which receives the tapped view and
                // this driver.
                MenuActivity.call(view, driver);
            }
        });

        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quick messages belong to the booking rather than the driver, so the booking
                // object is passed here.
                MenuActivity.showTrackingQuickMessagesInView(view, booking);
            }
        });
    }
}
