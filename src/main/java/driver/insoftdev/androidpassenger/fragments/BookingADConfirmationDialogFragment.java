/*
 * Shows a booking confirmation dialog. The driver profile layout is filled by
 * DriverProfileDialogFragment.initDriverMainView, and the title is set to the confirmation
 * message. A list below shows five icon-and-text rows for the car, booking id, pickup time, pickup
 * address and drop-off. driver_2 and booking must be assigned before the view is created, since
 * onCreateView reads them directly.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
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

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import java.util.ArrayList;

public class BookingADConfirmationDialogFragment extends DialogFragment {
    /**
     * Driver whose active car fills the first row; it is read in onCreateView.
     */
    public Driver driver_2;
    public Booking_Obj booking;

    ListView listView;

    View mainView;
    public BookingADConfirmationDialogFragment(){
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.driver_profile_layout, container, false);

        listView = (ListView) mainView.findViewById(R.id.list_view);

        // Reuses the driver profile screen's setup for the shared header views before this
        // fragment's own title and list are added.
        DriverProfileDialogFragment.initDriverMainView(mainView,driver_2,booking);

        TextView titleTextView = (TextView)mainView.findViewById(R.id.titleTextView);
        titleTextView.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_confirmed));

        // The order in which entries are added sets the row order on screen.
        final ArrayList<SimpleEntry> entries = new ArrayList<>();

        SimpleEntry car = new SimpleEntry();
        car.iconDrawable = R.drawable.car_icon;
        // Model, colour and registration go on three lines of one row.
        car.description = driver_2.activeCar.model + "\n" + driver_2.activeCar.color + "\n" + driver_2.activeCar.reg_number;
        entries.add(car);

        SimpleEntry idBooking = new SimpleEntry();
        idBooking.iconDrawable = R.drawable.id_icon;
        idBooking.description = booking.Booking.id_booking;
        entries.add(idBooking);

        SimpleEntry pickupTime = new SimpleEntry();
        pickupTime.iconDrawable = R.drawable.time_icon;
        // The pickup time is reformatted from its stored string by
        // Utilities.getNiceStringFromDateString.
        pickupTime.description = Utilities.getNiceStringFromDateString(booking.Booking.pickup_time);
        entries.add(pickupTime);

        SimpleEntry pickUpAddress = new SimpleEntry();
        pickUpAddress.iconDrawable = R.drawable.start_icon;
        pickUpAddress.description = booking.Booking.pickup_address;
        entries.add(pickUpAddress);

        SimpleEntry drop = new SimpleEntry();
        drop.iconDrawable = R.drawable.finish_icon;
        // Bookings without a drop-off show the localized "as directed" text instead of an address.
        if(!booking.hasNoDropoff())
            drop.description = booking.Booking.dropoff_address;
        else
            drop.description = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.as_directed);
        entries.add(drop);

        // Transparent so the rows sit over the profile layout's own background.
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids are not used, so every row returns 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cellImage;
                TextView cellTextView;
                // A recycled row already has its white styling, so only its views are looked up;
                // the content is set below in both cases.
                if (convertView != null){
                    cellImage = (ImageView) convertView.findViewById(R.id.cellImage);
                    cellTextView = (TextView) convertView.findViewById(R.id.cellTextVIew);
                }
                else {
                    // Styling is applied once, when the row is inflated: white 15 sp text on a
                    // transparent background and a white tint over the icon.
                    convertView = inflater.inflate(R.layout.booking_ad_confirmation_list_cell, null);
                    cellImage = (ImageView) convertView.findViewById(R.id.cellImage);
                    cellTextView = (TextView) convertView.findViewById(R.id.cellTextVIew);
                    cellTextView.setTextColor(Color.WHITE);
                    cellTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    cellTextView.setBackgroundColor(Color.TRANSPARENT);
                    cellImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                SimpleEntry cellEntry = (SimpleEntry)getItem(position);
                cellImage.setImageResource(cellEntry.iconDrawable);
                cellTextView.setText(cellEntry.description);
                return  convertView;
            }
        });

        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * One list row: a drawable resource id and the text shown next to it.
     */
    private class SimpleEntry{
        public int iconDrawable;
        public String description;
    }
}
