/*
 * Builds the job details screen as a vertical list of icon and text rows inside jobDetailsLayout,
 * and keeps it in step with booking updates. updateViewForBooking is the entry point: it stores
 * the booking in attachedJob, then either shows a centered no-data view or calls updateJobDetails,
 * which builds one JobViewEntry per section and passes each to addEntry. addEntry chains rows
 * through lastEntryTextView, placing each new icon below the previous row's text. Broadcast
 * receivers built in the constructor redraw the screen when an update for the same booking id
 * arrives; the owning fragment switches them on and off through registerNotificationReceiver.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;

public class JobViewHandler {

    public JobFragment jobFragment;
    /**
     * Dialog dismissed at the end of every updateViewForBooking call, whether or not a booking is
     * shown.
     */
    public DialogFragment toDismiss;
    /**
     * Dismissed when a failed-update notification reports the attached booking as Unallocated.
     */
    public JobDialogFragment jobDialogFragment;

    /**
     * Set by updateViewForBooking and read by updateJobDetails and by both receivers to match
     * incoming booking ids.
     */
    public Booking_Obj attachedJob;

    private View jobView;
    private BroadcastReceiver bookingUpdateOk;
    private BroadcastReceiver bookingUpdateFail;
    private BroadcastReceiver receiverAppActive;
    private View noDataView;
    /**
     * Text view of the most recently added row; the next row's icon is laid out BELOW it, and
     * while it is null the icon is pinned to the parent's top.
     */
    private View lastEntryTextView = null;

    private Context context = AppSettings.getDefaultContext();

    public JobViewHandler(View jobView) {
        this.jobView = jobView;

        // The receivers must exist before registerNotificationReceiver(true) is called, so they
        // are built here instead of at registration.
        setupNotificationListeners();
    }

    private void setupNotificationListeners() {
        // One Gson instance is captured by both receivers and turns the "jsonObject" string extra
        // back into a Booking_Obj.
        final Gson gson = new Gson();
        bookingUpdateOk = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String currentJobString = intent.getStringExtra("jsonObject");
                Booking_Obj receivedJob = gson.fromJson(currentJobString, Booking_Obj.class);
                // Updates are applied only when they parse, a job is attached and the booking ids
                // match. After a redraw with null, attachedJob is null, so every later update is
                // ignored until a caller attaches a job again.
                if (receivedJob != null) {
                    if (attachedJob != null) {
                        if (attachedJob.Booking.id_booking.equals(receivedJob.Booking.id_booking)) {
                            updateViewForBooking(receivedJob);
                        }
                    }
                }
            }
        };
        bookingUpdateFail = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String currentJobString = intent.getStringExtra("jsonObject");
                Booking_Obj receivedJob = gson.fromJson(currentJobString, Booking_Obj.class);
                // As above, failures for other bookings, or arriving while no job is attached,
                // are ignored. An Unallocated booking clears the view and closes the dialog; any
                // other status redraws with the received booking.
                if (receivedJob == null || attachedJob == null || !attachedJob.Booking.id_booking.equals(receivedJob.Booking.id_booking)) {
                    return;
                }
                if (receivedJob.Booking.status.equals(CSBookingStatus.Unallocated)) {
                    updateViewForBooking(null);
                    if (jobDialogFragment != null) {
                        jobDialogFragment.dismiss();
                    }
                } else {
                    updateViewForBooking(receivedJob);
                }
            }
        };
    }

    /**
     * true registers all three receivers for their notification names and false unregisters them;
     * the fragment calls this from onResume and onPause so the two calls stay paired.
     */
    public void registerNotificationReceiver(boolean shouldRegister) {
        if (shouldRegister) {
            NotificationCenter.registerReceiver(bookingUpdateOk, NotificationCenter.CSNotificationJobManagerBookingUpdateOK);
            NotificationCenter.registerReceiver(bookingUpdateFail, NotificationCenter.CSNotificationJobManagerBookingUpdateFail);
            NotificationCenter.registerReceiver(receiverAppActive, NotificationCenter.CSNotificationApplicationBecameActive);
        } else {
            NotificationCenter.unregisterReceiver(bookingUpdateOk);
            NotificationCenter.unregisterReceiver(bookingUpdateFail);
            NotificationCenter.unregisterReceiver(receiverAppActive);
        }
    }

    /**
     * attachedJob is assigned first because updateJobDetails reads attachedJob as well as its
     * parameter; both refer to the same booking only when called through here.
     */
    public void updateViewForBooking(Booking_Obj someBooking) {
        attachedJob = someBooking;

        ViewGroup jobDetailsContainer = (ViewGroup)jobView.findViewById(R.id.jobDetailsLayout);
        // The container is recolored and emptied before every redraw, so rows from an earlier
        // booking never stay behind the new ones.
        ColorManager.setSubviewColor(jobDetailsContainer);
        jobDetailsContainer.removeAllViews();

        // With no booking the details container is hidden and the no-data view is shown in its
        // place.
        if (someBooking == null) {
            jobDetailsContainer.setVisibility(View.INVISIBLE);
            jobDetailsContainer.removeAllViews();

            // The no-data view is inflated and added only once; later null redraws reuse the view
            // already in jobView. It is centered in the root layout and tinted with the text
            // color.
            if (noDataView == null) {
                noDataView = AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.job_no_data, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                ((ViewGroup)jobView).addView(noDataView, params);
                TextView textView = (TextView)noDataView.findViewById(R.id.textView);
                ImageView imageView = (ImageView)noDataView.findViewById(R.id.imageView);
                ColorManager.setColorForTextView(textView, ColorManager.textColor);
                ColorManager.setColorForImageView(imageView, ColorManager.textColor);
            }
        } else {
            // A booking replaces the no-data view: it is removed and the field cleared, so the
            // next null redraw inflates a fresh one.
            if (noDataView != null) {
                ((ViewGroup)jobView).removeView(noDataView);
                noDataView = null;
            }
            jobDetailsContainer.setVisibility(View.VISIBLE);
            updateJobDetails(someBooking);
        }
        if (toDismiss != null) {
            toDismiss.dismiss();
        }
    }

    /**
     * Rows are added in a fixed order: status, pickup time, pickup, stops, dropoff, distance and
     * duration, flight, passenger, car, payment, observations, extra time, child seats, luggage.
     * Optional sections are skipped either by the checks here or by addEntry dropping rows whose
     * text is "" or "-".
     */
    public void updateJobDetails(final Booking_Obj someBooking) {
        JobViewEntry newEntry;

        // ID & Status
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.status_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.current_status_and_ref_id);
        // Status and booking id share one bold row; the two parts are separated by three spaces.
        String statusString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.status) + ": " + attachedJob.Booking.status +
                "   " + LocalizationManager.getLocalizedString(R.string.id) + ": " + attachedJob.Booking.id_booking;
        newEntry.entryText = statusString;
        newEntry.topSeparator = true;
        newEntry.isBold = true;
        addEntry(newEntry);

        // Pickup Time
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.time_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_time);
        newEntry.entryText = Utilities.getPrettyTimeStringFromDate(attachedJob.Booking.pickup_time);
        newEntry.bottomSeparator = true;
        addEntry(newEntry);

        // Pickup Address / Start Location
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.start_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_address);
        // Pickup details go on a second line only when they are neither "" nor "-"; otherwise the
        // row shows the address alone.
        if (!someBooking.Booking.pickup_details.equals("") && !someBooking.Booking.pickup_details.equals("-")) {
            newEntry.entryText = someBooking.Booking.pickup_address + "\n" + someBooking.Booking.pickup_details;
        } else {
            newEntry.entryText = someBooking.Booking.pickup_address;
        }
        newEntry.topSeparator = true;
        addEntry(newEntry);

        // Stops On The Way
        if (someBooking.JourneyWaypoint.size() > 0) {
            for (RouteCheckpoint checkpoint : someBooking.JourneyWaypoint) {
                newEntry = new JobViewEntry();
                newEntry.iconResourceID = R.drawable.via_icon;
                newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.stop_on_the_way);
                newEntry.entryText = checkpoint.address;
                addEntry(newEntry);
            }
        }

        // Dropoff Address / End Location
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.finish_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff_address);
        // Same rule as pickup: dropoff details are added on a new line only when they are not ""
        // or "-".
        if (!someBooking.Booking.dropoff_details.equals("") && !someBooking.Booking.dropoff_details.equals("-")) {
            newEntry.entryText = someBooking.Booking.dropoff_address + "\n" + someBooking.Booking.dropoff_details;
        } else {
            newEntry.entryText = someBooking.Booking.dropoff_address;
        }
        newEntry.bottomSeparator= true;
        addEntry(newEntry);

        // Distance & Duration
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.distance_and_duration_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.journey_distance_and_duration);
        // The distance in meters is formatted in the app's configured unit system and joined to
        // the duration as "distance | duration".
        String distanceString = Utilities.getDistanceStringFromMeters(someBooking.Booking.journey_distance, AppSettings.getInstance().CSUnitSystem);
        String durationString = Utilities.getCalendaristicDurationFromString(someBooking.Booking.duration);
        newEntry.entryText = distanceString +" | " + durationString;
        newEntry.topSeparator = true;
        newEntry.bottomSeparator =true;
        addEntry(newEntry);

        // Flight information
        if (!someBooking.Booking.landing_flight_number.equals("") && !someBooking.Booking.landing_flight_number.equals("-")) {
            newEntry = new JobViewEntry();
            newEntry.iconResourceID = R.drawable.airplane_icon;
            newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.flight_information);
            newEntry.entryText = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.landing_time) + ": "
                    + Utilities.getPrettyTimeStringFromDate(someBooking.Booking.landing_flight_time);
            newEntry.entryText += "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.airline_name)
                    + ": " + someBooking.Booking.airline_name;
            newEntry.entryText += "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.departure_city)
                    + ": " + someBooking.Booking.departure_city;
            newEntry.entryText += "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.flight_number)
                    + ": " + someBooking.Booking.landing_flight_number;
            newEntry.topSeparator= true;
            newEntry.bottomSeparator= true;
            addEntry(newEntry);
        }

        // Passenger info
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.passenger_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.passenger);
        // Name, mobile and alternative mobile are joined with newlines, and empty fields are
        // skipped without leaving blank lines. Example: name "N", mobile "", alternative "A" gives
        // "N\nA". If all three are empty, the text is "" and addEntry drops the row.
        String passengerString = "";
        if (!someBooking.Booking.passenger_name.equals("")) {
            passengerString += someBooking.Booking.passenger_name;
        }
        if (!someBooking.Booking.passenger_mobile.equals("")) {
            if (!passengerString.equals("")) {
                passengerString += "\n";
            }
            passengerString += someBooking.Booking.passenger_mobile;
        }
        if (!someBooking.Booking.passenger_alternative_mobile.equals("")) {
            if (!passengerString.equals("")) {
                passengerString += "\n";
            }
            passengerString += someBooking.Booking.passenger_alternative_mobile;
        }
        newEntry.entryText = passengerString;
        newEntry.topSeparator = true;
        newEntry.bottomSeparator = true;
        addEntry(newEntry);

        // Car Information
        CarType bookingCarType = AccountManager.getInstance().getCarType(attachedJob.Booking.id_car_type);
        if (bookingCarType!=null) {
            if (bookingCarType.car_type != null) {
                newEntry = new JobViewEntry();
                newEntry.iconResourceID = R.drawable.car_icon;
                newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.car);
                String carString = "";
                carString += LocalizationManager.getLocalizedStringCapitalized(R.string.type)+ ": " + bookingCarType.car_type;
                newEntry.entryText = carString;
                newEntry.topSeparator = true;
                newEntry.bottomSeparator = true;
                addEntry(newEntry);
            }
        }

        // Payment Method
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.cash_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.payment);
        // The payment text comes from Utilities; if it returns "" or "-", addEntry leaves the row
        // out.
        newEntry.entryText = Utilities.getPaymentStringForBooking(someBooking);
        newEntry.topSeparator = true;
        newEntry.bottomSeparator = true;
        addEntry(newEntry);

        // Observations
        newEntry = new JobViewEntry();
        newEntry.iconResourceID = R.drawable.dialog_icon;
        newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.observations);
        // Observations are shown as stored; an empty or "-" value yields no row.
        newEntry.entryText = someBooking.Booking.observations;
        newEntry.topSeparator = true;
        addEntry(newEntry);

        // Extra Waiting Time
        if (!someBooking.Booking.extra_duration_delay.equals("0") && !someBooking.Booking.extra_duration_delay.equals("")) {
            newEntry = new JobViewEntry();
            newEntry.iconResourceID = R.drawable.extra_time_icon;
            newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.extra_minutes);
            newEntry.entryText = someBooking.Booking.extra_duration_delay + " " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.minutes);
            addEntry(newEntry);
        }

        // Child Seats
        if ((!someBooking.Booking.infant_seats_number.equals("0") && !someBooking.Booking.infant_seats_number.equals(""))
                || (!someBooking.Booking.child_seats_number.equals("0") && !someBooking.Booking.child_seats_number.equals(""))
                || (!someBooking.Booking.booster_seats_number.equals("0") && !someBooking.Booking.booster_seats_number.equals(""))) {
            newEntry = new JobViewEntry();
            newEntry.iconResourceID = R.drawable.baby_icon;
            newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.child_seats);
            String childString = "";
            childString = childString + LocalizationManager.getLocalizedStringCapitalized(R.string.infant) + ": " + someBooking.Booking.infant_seats_number + "  ";
            childString = childString + LocalizationManager.getLocalizedStringCapitalized(R.string.child) + ": " + someBooking.Booking.child_seats_number + "  ";
            childString = childString + LocalizationManager.getLocalizedStringCapitalized(R.string.booster) + ": " + someBooking.Booking.booster_seats_number;
            newEntry.entryText = childString;
            addEntry(newEntry);
        }

        // Luggage
        if ((!someBooking.Booking.hand_luggage.equals("0") && !someBooking.Booking.hand_luggage.equals(""))
                || (!someBooking.Booking.checkin_luggage.equals("0") && !someBooking.Booking.checkin_luggage.equals(""))) {
            newEntry = new JobViewEntry();
            newEntry.iconResourceID = R.drawable.luggage_icon;
            newEntry.iconDescription = LocalizationManager.getLocalizedStringCapitalized(R.string.luggage);
            String luggageString = "";
            luggageString = luggageString + LocalizationManager.getLocalizedStringCapitalized(R.string.small) + ": " + someBooking.Booking.hand_luggage + "  ";
            luggageString = luggageString + LocalizationManager.getLocalizedStringCapitalized(R.string.big) + ": " + someBooking.Booking.checkin_luggage;
            newEntry.entryText = luggageString;
            newEntry.bottomSeparator = true;
            addEntry(newEntry);
        }
    }

    private void addEntry(final JobViewEntry entry) {
        // Rows whose text is empty or "-" are dropped before any view is created, so
        // lastEntryTextView still points at the previous row and the next row stacks directly
        // below it.
        if (entry.entryText.equals("") || entry.entryText.equals("-")) {
            return;
        }

        // Waiting view and phone icon are never set up here, so their flags stay 0
        ImageView imageView, phoneIconImageView = null;
        TextView textView , waitingView = null;
        int addWaitingView = 0, anchorToWaitingView = 0, anchorToPhoneIcon = 0, addPhoneIcon =0;
        RelativeLayout.LayoutParams paramsImageView;
        RelativeLayout.LayoutParams paramsTextView;
        RelativeLayout.LayoutParams waitingViewParams = null;
        RelativeLayout.LayoutParams phoneIconParams = null;


        // Icon
        imageView = new ImageView(AppSettings.getDefaultContext());
        imageView.setImageResource(entry.iconResourceID);
        // Each view gets a new id from Utilities.getNextViewID because the RelativeLayout rules
        // below refer to views by id.
        imageView.setId(Utilities.getNextViewID());

        ColorManager.setColorForImageView(imageView,ColorManager.controlsColor);

        // Fixed 32 x 32 icon, with the size passed through getPixelsFromDP.
        paramsImageView = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(32), Utilities.getPixelsFromDP(32));

        // Rows stack vertically: the icon sits below the previous row's text, not below its icon,
        // so multi-line text pushes the next row down. The first row goes to the top of the
        // parent.
        if (lastEntryTextView != null) {
            paramsImageView.addRule(RelativeLayout.BELOW, lastEntryTextView.getId());
        } else {
            paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }

        paramsImageView.topMargin = Utilities.getPixelsFromDP(10);
        paramsImageView.leftMargin = Utilities.getPixelsFromDP(5);

        // Tapping an icon shows that row's description as a user message, which is how each icon's
        // meaning is explained.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GlobalNotifier.displayUserMessage(entry.iconDescription);
            }
        });

        // Entry text
        textView = new TextView(AppSettings.getDefaultContext());
        textView.setText(entry.entryText);
        textView.setId(Utilities.getNextViewID());
        textView.setTextColor(Color.parseColor(ColorManager.textColor));
        if (entry.isBold == true) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        // Text size is given in sp, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (anchorToWaitingView == 0) {
            // Because both anchor flags are 0, the text always aligns with the top of its icon and
            // sits to the icon's right with a 10 dp gap.
            paramsTextView.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        } else {
            paramsTextView.addRule(RelativeLayout.BELOW, waitingView.getId());
        }
        // Aligning to the parent's right as well as sitting right of the icon makes the text fill
        // the remaining width, so long text wraps instead of running off screen.
        paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        if (anchorToPhoneIcon == 0) {
            paramsTextView.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            paramsTextView.leftMargin = Utilities.getPixelsFromDP(10);
        } else {
            paramsTextView.addRule(RelativeLayout.RIGHT_OF, phoneIconImageView.getId());

        }
        paramsTextView.topMargin = Utilities.getPixelsFromDP(5);

        // Rows are added to the same jobDetailsLayout container that updateViewForBooking clears
        // before each redraw.
        ViewGroup viewGroup = (ViewGroup) jobView.findViewById(R.id.jobDetailsLayout);

        //Add to Root View
        viewGroup.addView(imageView, paramsImageView);
        if (anchorToWaitingView != 0 && addWaitingView != 0) {
            viewGroup.addView(waitingView, waitingViewParams);
        }
        if (anchorToPhoneIcon != 0 && addPhoneIcon != 0) {
            viewGroup.addView(phoneIconImageView, phoneIconParams);
        }
        viewGroup.addView(textView, paramsTextView);
        // Recorded so the next addEntry call can place its icon below this text.
        lastEntryTextView = textView;
    }
}
