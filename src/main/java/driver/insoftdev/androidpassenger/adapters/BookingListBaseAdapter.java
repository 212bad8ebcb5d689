/*
 * Turns a pageable list of bookings into rows built in code, not from a layout. The constructor
 * and addMoreItems fill the items list that PagingBaseAdapter holds, with addMoreItems dropping
 * bookings already present by id, and getCount, getItem and getView all read that one list.
 * getView builds a row once through buildRow, which uses createLabel and addIconLine and stores
 * the labels in a RowViews tag. On every call, for new and recycled rows alike, it then refills
 * all of them through updateRowForBooking.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the bookings history list: pickup time and price, pickup and drop-off addresses and
 * the status, with a strip in the status colour. It keeps its own copy of the bookings, in the
 * order of the owner's list, so a row index is also an index into that list.
 */
public class BookingListBaseAdapter extends PagingBaseAdapter<Booking_Obj> {
    private Context context;

    public BookingListBaseAdapter(Context context, ArrayList<Booking_Obj> bookings) {
        // The list is copied, so later changes to the caller's list do not reach the adapter; new
        // bookings have to come in through addMoreItems.
        super(new ArrayList<Booking_Obj>(bookings));
        this.context = context;
    }

    /**
     * The owner hands over pages that may hold bookings already shown (its whole list after the
     * first page), so only bookings not yet in the list are appended.
     */
    @Override
    public void addMoreItems(List<Booking_Obj> newItems) {
        // Checking itemsToAdd as well keeps a booking that appears twice in one page from being
        // appended twice; that check goes through List.contains, so it uses Booking_Obj.equals.
        ArrayList<Booking_Obj> itemsToAdd = new ArrayList<Booking_Obj>();
        for (Booking_Obj someBooking : newItems) {
            if (!containsBooking(someBooking) && !itemsToAdd.contains(someBooking)) {
                itemsToAdd.add(someBooking);
            }
        }
        // When every booking in the page is already shown, an empty list is passed on.
        super.addMoreItems(itemsToAdd);
    }

    /**
     * A booking matches when it is the same object or has the same non-null id_booking, so
     * bookings without an id are told apart only by identity. Both bookings need a non-null
     * Booking field, since it is read here without a check.
     */
    private boolean containsBooking(Booking_Obj booking) {
        for (Booking_Obj someBooking : items) {
            if (someBooking == booking || (booking.Booking.id_booking != null && booking.Booking.id_booking.equals(someBooking.Booking.id_booking))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Booking_Obj getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row position, so it moves when rows above it change and cannot
        // identify a booking.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowViews rowViews;
        if (convertView != null) {
            // A recycled row carries the RowViews that buildRow stored as its tag, so no views
            // need to be looked up.
            rowViews = (RowViews) convertView.getTag();
        } else {
            rowViews = new RowViews();
            convertView = buildRow(rowViews);
        }
        // This runs for new and recycled rows alike and overwrites every label, so a reused row
        // keeps nothing from its previous booking.
        updateRowForBooking(rowViews, getItem(position));
        return convertView;
    }

    /**
     * Holds the strip and labels of one row so getView can refill them without searching the view
     * tree.
     */
    private static class RowViews {
        View statusStrip;
        TextView timeLabel;
        TextView priceLabel;
        TextView pickupLabel;
        TextView dropoffLabel;
        TextView statusLabel;
    }

    /**
     * Builds a vertical row: a horizontal body with a 6 dp status strip and a content column, then
     * a 1 px separator. The content column has width 0 and weight 1, so it takes all the width to
     * the right of the strip.
     */
    private View buildRow(RowViews rowViews) {
        int padding = Utilities.getPixelsFromDP(8);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(Color.parseColor(ColorManager.subviewsColor));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rowViews.statusStrip = new View(context);
        body.addView(rowViews.statusStrip, new LinearLayout.LayoutParams(Utilities.getPixelsFromDP(6), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        body.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Pickup time on the left, price on the right
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        rowViews.timeLabel = createLabel(16, ColorManager.appFont_bold, ColorManager.textColor);
        // Weight 1 lets the time take the free width and wrap if needed, while the price keeps its
        // full width on the right.
        header.addView(rowViews.timeLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rowViews.priceLabel = createLabel(16, ColorManager.appFont_bold, ColorManager.controlsColor);
        rowViews.priceLabel.setGravity(Gravity.RIGHT);
        header.addView(rowViews.priceLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Each call appends one line under the header and returns only its label; the icon is
        // never changed after the row is built.
        rowViews.pickupLabel = addIconLine(content, R.drawable.start_icon);
        rowViews.dropoffLabel = addIconLine(content, R.drawable.finish_icon);

        rowViews.statusLabel = createLabel(13, ColorManager.appFont_regular, ColorManager.labelsColor);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = Utilities.getPixelsFromDP(4);
        content.addView(rowViews.statusLabel, statusParams);

        // Separator between rows, since the list has no divider
        View separator = new View(context);
        separator.setBackgroundColor(Color.parseColor(ColorManager.labelsColor));
        row.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        row.setTag(rowViews);
        return row;
    }

    /**
     * The icon is a 16 dp square tinted with the controls colour. The label, with weight 1 and a 6
     * dp left margin, fills the rest of the line.
     */
    private TextView addIconLine(LinearLayout content, int iconResource) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconResource);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        ColorManager.setColorForImageView(icon, ColorManager.controlsColor);
        int iconSize = Utilities.getPixelsFromDP(16);
        line.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView label = createLabel(14, ColorManager.appFont_regular, ColorManager.textColor);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = Utilities.getPixelsFromDP(6);
        line.addView(label, labelParams);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineParams.topMargin = Utilities.getPixelsFromDP(4);
        content.addView(line, lineParams);
        return label;
    }

    /**
     * The size is in sp, so it follows the user's font scale. The colour must be a string that
     * Color.parseColor accepts, such as "#RRGGBB", or the call throws.
     */
    private TextView createLabel(int textSize, Typeface typeface, String color) {
        TextView label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        label.setTypeface(typeface, Typeface.NORMAL);
        label.setTextColor(Color.parseColor(color));
        return label;
    }

    private void updateRowForBooking(RowViews rowViews, Booking_Obj booking) {
        // A null status becomes empty text, and that empty string is also what selects the strip
        // colour.
        String status = booking.Booking.status != null ? booking.Booking.status : "";
        rowViews.statusStrip.setBackgroundColor(Color.parseColor(ColorManager.getColorForBookingStatus(status)));

        // A pickup time that the parser rejects is shown unchanged instead of being blanked.
        rowViews.timeLabel.setText(Utilities.getNiceStringFromDateString(booking.Booking.pickup_time));
        // BookingCharge must be set on every booking, since it is dereferenced here; a null total
        // shows as empty text.
        rowViews.priceLabel.setText(Utilities.formatPrice(booking.BookingCharge.total_journey));
        rowViews.pickupLabel.setText(booking.Booking.pickup_address);

        // Same rule as the booking details: no drop-off coordinates means "as directed"
        if (booking.hasNoDropoff())
            rowViews.dropoffLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.as_directed));
        else
            rowViews.dropoffLabel.setText(booking.Booking.dropoff_address);

        // Status and id share one line, separated by three spaces; a null id_booking prints as
        // "null".
        rowViews.statusLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.status) + ": " + status
                + "   " + LocalizationManager.getLocalizedString(R.string.id) + ": " + booking.Booking.id_booking);
    }
}
