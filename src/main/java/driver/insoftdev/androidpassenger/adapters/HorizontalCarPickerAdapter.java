/*
 * Supplies the cells of a car picker that loops without end: getItemCount reports
 * Integer.MAX_VALUE whenever there is at least one car, and each adapter position maps back to a
 * car by modulo. Cells are built in code in onCreateViewHolder and filled per position in
 * onBindViewHolder. A tap hands the cell to the owning SnappyRecyclerView, which centres it. When
 * that view comes to rest on an item it calls setFocusedPosition, and the rebinds that follow
 * restyle both the old and the new centred cell.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.customViews.SnappyRecyclerView;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.CarType;

import java.util.ArrayList;

/**
 * Adapter for the horizontal car picker. The list loops: adapter position p shows car
 * p % cars.size(), and the count is large enough to start near the middle. The car resting in the
 * picker's centre is highlighted; tapping a car scrolls it to the centre.
 */
public class HorizontalCarPickerAdapter extends RecyclerView.Adapter<HorizontalCarPickerAdapter.CarViewHolder> {
    /**
     * Holds the caller's list itself, not a copy. getCarIndexForPosition must not run while it is
     * empty, because position % 0 throws ArithmeticException; getItemCount returning 0 keeps any
     * position from being bound then.
     */
    private ArrayList<CarType> cars;
    private SnappyRecyclerView recyclerView;
    /**
     * Adapter position of the centred cell, not a car index. It stays NO_POSITION until the picker
     * first rests on an item, so no cell is highlighted before that.
     */
    private int focusedPosition = RecyclerView.NO_POSITION;

    public HorizontalCarPickerAdapter(ArrayList<CarType> cars, SnappyRecyclerView recyclerView) {
        this.cars = cars;
        this.recyclerView = recyclerView;
    }

    /**
     * With 4 cars, position 10 gives 10 % 4 = 2, the third car. Bound positions are never
     * negative, so the result lies in 0..size-1.
     */
    public int getCarIndexForPosition(int position) {
        return position % cars.size();
    }

    /**
     * Both the old and the new position are rebound, so the old cell loses its highlight and the
     * new one gains it.
     */
    public void setFocusedPosition(int position) {
        int previousPosition = focusedPosition;
        focusedPosition = position;
        if (previousPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousPosition);
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // Integer.MAX_VALUE lets position % size cycle through the cars for as long as the user
        // scrolls. Zero cars gives zero items.
        return cars.size() > 0 ? Integer.MAX_VALUE : 0;
    }

    /**
     * The constructor leaves all three views null; onCreateViewHolder creates them before the
     * holder is returned.
     */
    static class CarViewHolder extends RecyclerView.ViewHolder {
        ImageView carImage;
        TextView nameLabel;
        TextView seatsLabel;

        CarViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // Three cars share the picker's width
        int cellWidth = parent.getWidth() > 0 ? parent.getWidth() / 3 : Utilities.getPixelsFromDP(110);

        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(Utilities.getPixelsFromDP(4), Utilities.getPixelsFromDP(4), Utilities.getPixelsFromDP(4), Utilities.getPixelsFromDP(4));
        // The cell fills the picker's height. Its width is fixed when the cell is created, so a
        // recycled holder keeps the width it was made with.
        cell.setLayoutParams(new RecyclerView.LayoutParams(cellWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        final CarViewHolder holder = new CarViewHolder(cell);

        holder.carImage = new ImageView(context);
        holder.carImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A height of 0 with weight 1 gives the image all the height left over after the two
        // labels.
        cell.addView(holder.carImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        holder.nameLabel = new TextView(context);
        holder.nameLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        holder.nameLabel.setSingleLine();
        holder.nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        // Both sizes are offsets from the form text size: 3 sp smaller for the name, 5 sp smaller
        // for the seats. For example, 17 gives 14 and 12.
        holder.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 3);
        holder.nameLabel.setTypeface(ColorManager.appFont_bold, Typeface.NORMAL);
        cell.addView(holder.nameLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.seatsLabel = new TextView(context);
        holder.seatsLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        holder.seatsLabel.setSingleLine();
        holder.seatsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 5);
        holder.seatsLabel.setTypeface(ColorManager.appFont_regular, Typeface.NORMAL);
        cell.addView(holder.seatsLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is captured rather than a position, because a recycled cell's
                // position changes; scrollToView works from the view's current place.
                recyclerView.scrollToView(holder.itemView);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(CarViewHolder holder, int position) {
        // With 3 cars, position 7 binds car 7 % 3 = 1.
        CarType car = cars.get(getCarIndexForPosition(position));

        holder.nameLabel.setText(car.car_type);
        // A seats_number of 4 gives "4 " followed by the localised passengers string. A null
        // seats_number leaves the label empty.
        holder.seatsLabel.setText(car.seats_number != null ? car.seats_number + " " + LocalizationManager.getLocalizedString(R.string.passengers) : "");

        // The car icon stays until the car's picture is loaded, and for cars without one
        holder.carImage.setImageResource(R.drawable.car_icon);
        if (car.picture != null && !car.picture.equals("")) {
            // The picture path is appended to documentsURL to form the full address.
            ImageLoader.getInstance().displayImage(AppSettings.documentsURL() + car.picture, holder.carImage);
        } else {
            // Cancelling matters for a recycled cell: a load started for its previous car could
            // otherwise finish later and replace the icon.
            ImageLoader.getInstance().cancelDisplayTask(holder.carImage);
        }

        // The centred car is shown in full and in the controls colour, the others faded
        boolean focused = position == focusedPosition;
        // Alpha and colours are set on every bind, for both states, since a recycled cell may
        // still carry the previous car's highlight.
        holder.itemView.setAlpha(focused ? 1.0f : 0.5f);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
        int textColor = Color.parseColor(focused ? ColorManager.controlsColor : ColorManager.textColor);
        holder.nameLabel.setTextColor(textColor);
        holder.seatsLabel.setTextColor(textColor);
    }
}
