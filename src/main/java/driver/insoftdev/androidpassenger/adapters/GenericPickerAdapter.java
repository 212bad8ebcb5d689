/*
 * Shows a list of strings as rows built in code, each with an optional second line. The
 * constructors keep the caller's lists rather than copies. getCount and getItem read only titles,
 * while getView reads both lists by position and reuses a recycled row by reaching its two
 * TextViews through their child indexes.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;

import java.util.ArrayList;

/**
 * Adapter for a plain picker list: one row per title, with the subtitle of the same index under it
 * when subtitles are given. Clicks are handled by the list's owner.
 */
public class GenericPickerAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> titles;
    private ArrayList<String> subtitles;

    public GenericPickerAdapter(Context context, ArrayList<String> titles) {
        this(context, titles, null);
    }

    public GenericPickerAdapter(Context context, ArrayList<String> titles, ArrayList<String> subtitles) {
        this.context = context;
        // titles must be non-null, since getCount reads its size without a check; subtitles may be
        // null or shorter than titles.
        this.titles = titles;
        this.subtitles = subtitles;
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public String getItem(int position) {
        return this.titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list's owner has to identify a click by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView titleLabel;
        TextView subtitleLabel;

        if (convertView != null) {
            // Index 0 is the title and index 1 the subtitle, matching the order in which the views
            // are added below; changing that order would break these casts.
            titleLabel = (TextView) ((ViewGroup) convertView).getChildAt(0);
            subtitleLabel = (TextView) ((ViewGroup) convertView).getChildAt(1);
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Utilities.getPixelsFromDP(15), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(15), Utilities.getPixelsFromDP(10));

            titleLabel = new TextView(context);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleLabel.setTypeface(ColorManager.appFont_bold, Typeface.NORMAL);
            titleLabel.setTextColor(Color.parseColor(ColorManager.textColor));
            row.addView(titleLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            subtitleLabel = new TextView(context);
            subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            subtitleLabel.setTypeface(ColorManager.appFont_regular, Typeface.NORMAL);
            subtitleLabel.setTextColor(Color.parseColor(ColorManager.labelsColor));
            row.addView(subtitleLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            convertView = row;
        }

        titleLabel.setText(getItem(position));

        // The subtitle row is hidden when there is no subtitle for this index
        String subtitle = (subtitles != null && position < subtitles.size()) ? subtitles.get(position) : null;
        // Recycled rows are why the text is cleared and GONE is used rather than INVISIBLE: a row
        // that last showed a subtitle would otherwise keep its text, or leave an empty line that
        // still takes height. For example, with three titles and two subtitles, the third row has
        // no second line.
        if (subtitle != null && !subtitle.equals("")) {
            subtitleLabel.setText(subtitle);
            subtitleLabel.setVisibility(View.VISIBLE);
        } else {
            subtitleLabel.setText("");
            subtitleLabel.setVisibility(View.GONE);
        }

        return convertView;
    }
}
