/*
 * Fills driver_profile_list_cell rows from a list of DriverRating, one row per rating, and reuses
 * convertView when the list passes one in. getView restyles both labels on every call, then writes
 * a star line for the two ratings and the client's comment. getStarsString turns each 10-point
 * rating string into five star characters.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.DriverRating;

import java.util.ArrayList;

/**
 * Adapter for a driver's reviews, in the driver profile's list cell: the driver and overall
 * experience ratings as stars, then the client's comment.
 */
public class ReviewsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<DriverRating> ratings;

    public ReviewsAdapter(Context context, ArrayList<DriverRating> ratings) {
        // A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
        this.ratings = ratings != null ? ratings : new ArrayList<DriverRating>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.ratings.size();
    }

    @Override
    public DriverRating getItem(int position) {
        return this.ratings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without a parent, so layout params on the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.driver_profile_list_cell, null);
        }

        TextView ratingLabel = (TextView) convertView.findViewById(R.id.titleTextView);
        TextView feedbackLabel = (TextView) convertView.findViewById(R.id.descriptionTextView);

        // Styling runs on every call, not only after inflation, so a reused row also gets the
        // current colours and fonts.
        ratingLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        ratingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ratingLabel.setTypeface(ColorManager.appFont_bold, Typeface.NORMAL);
        ratingLabel.setBackgroundColor(Color.TRANSPARENT);
        feedbackLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
        feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        feedbackLabel.setTypeface(ColorManager.appFont_regular, Typeface.NORMAL);
        feedbackLabel.setBackgroundColor(Color.TRANSPARENT);

        DriverRating rating = getItem(position);
        // For example, a driver_rating of "8" and a service_rating of "6" give four and three
        // filled stars.
        ratingLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.driver) + " " + getStarsString(rating.driver_rating)
                + "   " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.overall_experience) + " " + getStarsString(rating.service_rating));
        feedbackLabel.setText(rating.feed_back != null ? rating.feed_back : "");

        return convertView;
    }

    /**
     * Ratings are kept on a 10-point scale and shown as 5 stars, e.g. "7" gives 4 filled stars.
     * A missing or unreadable rating shows 5 empty stars.
     */
    private String getStarsString(String ratingString) {
        int stars;
        try {
            // Math.round rounds halves up, so "7" gives 3.5 and then 4, and "9" gives 4.5 and then
            // 5. A null string makes parseFloat throw, which the catch turns into 0.
            stars = Math.round(Float.parseFloat(ratingString) / 2);
        } catch (Exception e) {
            stars = 0;
        }
        // Clamps values outside 0..10: "14" gives 7, cut to 5, and "-4" gives -2, raised to 0.
        stars = Math.max(0, Math.min(5, stars));

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // U+2605 is the filled star and U+2606 the empty one.
            builder.append(i < stars ? '\u2605' : '\u2606');
        }
        return builder.toString();
    }
}
