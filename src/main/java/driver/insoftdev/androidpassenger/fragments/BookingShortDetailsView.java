/*
 * Shows a compact booking summary in a dialog: a thank-you header with the company name and
 * booking reference, the pickup time, the pickup address, the drop-off, and a fixed footer line.
 * The caller sets the public booking field before the view is created. onCreateView reads it once,
 * so changing it afterwards does not update what is shown. The other lifecycle overrides only pass
 * through to the superclass.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

public class BookingShortDetailsView extends DialogFragment {
	/**
	 * Read only in onCreateView; when null, the header gets an empty reference and the time,
	 * pickup and drop-off views keep their layout defaults.
	 */
	public Booking_Obj booking;
	View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mainView = inflater.inflate(R.layout.booking_short_details_layout, container, false);

			TextView header = (TextView) mainView.findViewById(R.id.headerTextView);
			TextView footer = (TextView) mainView.findViewById(R.id.footerTextView);
			TextView dropoff = (TextView) mainView.findViewById(R.id.textView3);
			TextView pickup = (TextView) mainView.findViewById(R.id.textView2);
			TextView time = (TextView) mainView.findViewById(R.id.textView1);
			ImageView icon1 = (ImageView) mainView.findViewById(R.id.imageView1);
			ImageView icon2 = (ImageView) mainView.findViewById(R.id.imageView2);
			ImageView icon3 = (ImageView) mainView.findViewById(R.id.imageView3);

			icon1.setImageResource(R.drawable.time_icon);
			icon2.setImageResource(R.drawable.start_icon);
			icon3.setImageResource(R.drawable.finish_icon);

			// All three icons are tinted with ColorManager.controlsColor after their drawables are
			// set, so every icon shares one control color.
			ColorManager.setColorForImageView(icon1, ColorManager.controlsColor);
			ColorManager.setColorForImageView(icon2, ColorManager.controlsColor);
			ColorManager.setColorForImageView(icon3, ColorManager.controlsColor);

			// The header is two lines joined by a newline. The null check lets it be built even
			// without a booking, giving the localized reference caption followed by ": " and
			// nothing after it.
			header.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.thank_you_for_booking_with) + " " + AppSettings.getInstance().CSCompanyName + "\n"
								+ LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_reference_number) + ": " + (booking != null ? booking.Booking.id_booking : ""));
			footer.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.our_driver_will_arrive_and_pick_you_up_on_time));

		if(booking != null) {
			pickup.setText(booking.Booking.pickup_address);
			time.setText(Utilities.getNiceStringFromDateString(booking.Booking.pickup_time));

			// A drop-off counts as set only when both coordinates are present and neither is the
			// string "0". For example, dropoff_lat "0" with any longitude shows the localized "as
			// directed" text instead of the address.
			if(booking.Booking.dropoff_lat != null && booking.Booking.dropoff_lng != null && !booking.Booking.dropoff_lat.equals("0") && !booking.Booking.dropoff_lng.equals("0"))
				dropoff.setText(booking.Booking.dropoff_address);
			else
				dropoff.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.as_directed));
		}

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
    public void onResume() {
        super.onResume();	
    }
    
    @Override
    public void onPause() {
        super.onPause();	
    }
    
}
