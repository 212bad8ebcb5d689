/*
 * Shows a driver's profile as a dialog: a header with photo, name, review count and star rating,
 * and a list of three rows for the driver's active car (model, color, registration plate). The
 * header is filled by the static initDriverMainView, which works on any view that has the same
 * child ids and also wires the call, message and review-list taps. The dialog's list adapter reads
 * a fixed list of SimpleEntry rows built in onCreateView. The driver lives only in the public
 * field, and crosses re-creation as a Gson JSON string.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import driver.insoftdev.androidpassenger.MenuActivity;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class DriverProfileDialogFragment extends DialogFragment {

    /**
     * The only source of the data shown. onSaveInstanceState writes it as JSON under the key
     * "driver" and onCreate reads it back.
     */
    public Driver driver_2;

    ListView listView;
    View mainView;

    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.driver_profile_layout,container,false);
        listView = (ListView) mainView.findViewById(R.id.list_view);
        // This dialog has no booking, so the message button receives a null booking. The driver_2
        // field must be set before the dialog is first shown, because the lines below read
        // driver_2.activeCar without a null check; onCreate restores it on re-creation.
        initDriverMainView(mainView, driver_2, null);
        final TextView titleTextView = (TextView) mainView.findViewById(R.id.titleTextView);
        // initDriverMainView has already styled this title, but this dialog hides it and starts
        // the header at the driver's name.
        titleTextView.setVisibility(View.GONE);

        final ArrayList<SimpleEntry> entries;

        entries = new ArrayList<SimpleEntry>();
        final SimpleEntry entry1 = new SimpleEntry();
        entry1.title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.model);
        // Appending "" turns the value into text; a null model shows the word "null" instead of
        // throwing.
        entry1.description = driver_2.activeCar.model+"";
        entries.add(entry1);
        final SimpleEntry entry2 = new SimpleEntry();
        entry2.title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.color);
        entry2.description = driver_2.activeCar.color+"";
        entries.add(entry2);
        final SimpleEntry entry3 = new SimpleEntry();
        entry3.title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.reg_plate);
        entry3.description = driver_2.activeCar.reg_number+"";
        entries.add(entry3);

        // Removes the divider lines between the car rows.
        listView.setDivider(null);

        listView.setAdapter(new BaseAdapter() {
            @Override public int getCount() {
                return entries.size();
            }

            @Override public Object getItem(int position) {
                return entries.get(position);
            }

            // Every row reports id 0; the rows are only ever found by position.
            @Override public long getItemId(int position) {
                return 0;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView cellTitleTextView;
                TextView cellDescriptionTextView;
                // A new cell is inflated and styled once; a recycled convertView keeps that
                // styling, so the else branch only looks up its two text views.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.driver_profile_list_cell, null);
                    cellTitleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                    cellDescriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                    cellTitleTextView.setTextColor(Color.WHITE);
                    cellTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    cellTitleTextView.setBackgroundColor(Color.TRANSPARENT);
                    cellDescriptionTextView.setTextColor(Color.WHITE);
                    cellDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    cellDescriptionTextView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    cellTitleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                    cellDescriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                }
                // Only the text changes per position, so a recycled cell always shows the right
                // row.
                final SimpleEntry entry = entries.get(position);
                cellTitleTextView.setText(entry.title);
                cellDescriptionTextView.setText(entry.description);
                return convertView;
            }
        });

        return mainView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system re-creates gets its driver back from the saved state.
        if (savedInstanceState != null) {
            driver_2 = new Gson().fromJson(savedInstanceState.getString("driver"), Driver.class);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("driver", new Gson().toJson(driver_2));
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    /**
     * Looks up each child by id inside mainView, so the view passed in must contain all nine ids
     * or the styling calls fail. The styling runs even when driver is null; then no text, rating
     * or tap handler is set. booking is used only by the message tap.
     */
    public static void initDriverMainView(View mainView, final Driver driver, final Booking_Obj booking) {
        TextView titleTextView = (TextView) mainView.findViewById(R.id.titleTextView);
        ImageView messageImage = (ImageView) mainView.findViewById(R.id.messageImage);
        ImageView phoneImage = (ImageView) mainView.findViewById(R.id.phoneImage);
        TextView driverNameTextView = (TextView) mainView.findViewById(R.id.driverNameTextView);
        TextView ratingTextView = (TextView) mainView.findViewById(R.id.ratingTextView);
        MaterialRatingBar ratingBar = (MaterialRatingBar) mainView.findViewById(R.id.ratingBar);
        ImageView driverImage = (ImageView) mainView.findViewById(R.id.driverPicture);
        View messageView = mainView.findViewById(R.id.messageView);
        View phoneView = mainView.findViewById(R.id.phoneView);

        // SRC_ATOP keeps each icon's shape and alpha but paints its pixels white.
        phoneImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        messageImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        phoneImage.setAlpha(0.85f);
        messageImage.setAlpha(0.85f);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19); titleTextView.setTypeface(ColorManager.appFont_bold, Typeface.BOLD); titleTextView.setTextColor(Color.WHITE);
        driverNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19); driverNameTextView.setTypeface(ColorManager.appFont_bold, Typeface.BOLD); driverNameTextView.setTextColor(Color.WHITE);
        ratingTextView.setTextColor(Color.WHITE); ratingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        if (driver != null) {
            // The default avatar shows until ImageLoader finishes loading the picture URL in the
            // background; ImageSize is the target size for decoding.
            driverImage.setImageResource(R.drawable.default_avater);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(driver.complete_picture_url, driverImage, new ImageSize(80, 192));
            driverNameTextView.setText(driver.first_name+" "+driver.last_name);
            String reviewsString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.reviews);
            // Exactly one rating takes the singular word; zero or several take the plural, e.g. 0
            // gives "0 " plus the plural, 1 gives "1 " plus the singular.
            if (driver.ratings.size() == 1) {
                reviewsString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.review);
            }
            ratingTextView.setText(driver.ratings.size()+" "+reviewsString);

            ratingBar.setNumStars(5);
            // The cast needs the bar's progress drawable to be a LayerDrawable with at least three
            // layers; the third one is tinted yellow.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);

            // average rating is on a 10-point scale, the bar shows 5 stars
            try {
                // Example: "7.0" becomes 3.5 of the 5 stars. A null or non-numeric value throws,
                // and the catch shows 0 stars.
                ratingBar.setRating(Float.parseFloat(driver.average_rating)/2);
            } catch (Exception e) {
                ratingBar.setRating(0);
            }
            // Disabled so the stars only display the rating and can't be changed by touch.
            ratingBar.setEnabled(false);

            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Both handlers capture the final driver and booking passed to this call, not
                    // any later value of a field.
                    MenuActivity.call(v, driver);
                }
            });

            messageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MenuActivity.showTrackingQuickMessagesInView(v, booking);
                }
            });

            ratingTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens with the app-wide default context and activity rather than this
                    // view's. The cast needs that activity to be a MenuActivity, or the tap throws
                    // ClassCastException.
                    ReviewListDialog.newInstance(AppSettings.getDefaultContext(), driver.ratings).show(((MenuActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager(), "reviewList");
                }
            });

        }

    }

    /**
     * One list row: a localized label and the car value shown under it.
     */
    private class SimpleEntry {
        public String title;
        public String description;
    }
}
