/*
 * Tracks at most one booking at a time and tells the rest of the app when tracking starts or
 * stops. A single eagerly built instance holds the tracked bookings and the isTracking flag. Its
 * constructor registers logout and network-loss broadcasts that end all tracking. A booking can be
 * added directly or fetched by id first, and the start notification is posted only for the first
 * added booking. getDriverProfile returns a driver cached on a tracked booking, or builds one
 * through chained server calls for the driver-to-car link, driver, car and ratings and caches it
 * on matching bookings.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.SQGetCar;
import driver.insoftdev.androidpassenger.serverQuery.SQGetDriver;
import driver.insoftdev.androidpassenger.serverQuery.SQGetRatings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

public class TrackingManager {
    /**
     * With a limit of 1, trackBooking adds a booking only while the list is empty.
     */
    public static final int maxTrackedBookings = 1;
    /**
     * Built during class initialisation; once it is set, the constructor guard throws on any
     * further construction.
     */
    private static TrackingManager INSTANCE = new TrackingManager();
    /**
     * Set when the first booking is tracked and cleared when a stop method empties the list; the
     * start and stop notifications follow these transitions.
     */
    public boolean isTracking = false;
    public ArrayList<Booking_Obj> trackedBookings = new ArrayList<>();
    CountDownTimer updateTimer = null;

    // ========================= defaults =========================

    private TrackingManager() {
        // INSTANCE is still null while the static field is being initialised, so only a second
        // construction reaches the throw.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        // These receivers are registered once for the singleton's lifetime and are never
        // unregistered in this class.
        setNotificationListeners();
    }

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    // ========================= tracking booking matters =========================

    public void trackBookingWithId(String bookingId) {
        // return if we're tracking it already
        if ((bookingId != null) &&
                (!isTrackingBooking(bookingId))) {
            // get the booking from the server first
            final SQGetBookings getBookings = new SQGetBookings(AppSettings.getDefaultContext());
            // Reached only for a non-null id not already tracked; the server is asked for just
            // this id under the current client, and the first booking returned is tracked.
            getBookings.StartFetchingBookingsWithIDs(AccountManager.getInstance().Client.id_client, new ArrayList<String>() {{
                add(bookingId);
            }}, new SQResult() {
                @Override
                public void onComplete() {
                    // An empty result counts as failure: a warning is shown and nothing is
                    // tracked.
                    if ((getBookings.errorString.equals(SQError.NoErr)) &&
                            (getBookings.bookings.size() > 0)) {
                        trackBooking(getBookings.bookings.get(0));
                    } else {
                        GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_booking_failed_tracking_aborted));
                    }
                }
            });
        }
    }

    /**
     * A booking that is already tracked, or one beyond maxTrackedBookings, is ignored without any
     * message.
     */
    public void trackBooking(Booking_Obj booking) {
        if (!isTrackingBooking(booking.Booking.id_booking) &&
                (trackedBookings.size() < maxTrackedBookings)) {
            trackedBookings.add(booking);

            // The start notification is posted only when tracking goes from off to on.
            if (!isTracking) {
                isTracking = true;
                NotificationCenter.postNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStart);
            }
        }
    }

    /**
     * Matches by the booking's driver-to-car id, so it answers whether a given driver-and-car
     * pairing is being followed.
     */
    public boolean isTracked(String id_driver_to_car) {
        for (Booking_Obj someBooking : trackedBookings) {
            if (someBooking.Booking.id_driver_to_car.equals(id_driver_to_car)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTrackingBooking(String id_booking) {
        for (Booking_Obj someBooking : trackedBookings) {
            if (someBooking.Booking.id_booking.equals(id_booking)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completion receives either a driver with NoErr or null with an error text.
     */
    public void getDriverProfile(final String id_driver_to_car, final ObjectCallback completion) {
        // look for a driver already attached to a tracked booking
        Driver driverProfile = null;
        // The loop does not break, so if several tracked bookings match, the last one's driver is
        // used.
        for (Booking_Obj trackedBooking : trackedBookings) {
            if ((trackedBooking.Driver != null) &&
                    (trackedBooking.Driver.activeDriverToCar != null) &&
                    (trackedBooking.Driver.activeDriverToCar.id_driver_to_car.equals(id_driver_to_car))) {
                driverProfile = trackedBooking.Driver;
            }
        }
        if (driverProfile != null) {
            completion.onComplete(driverProfile, SQError.NoErr);
        } else {
            // first, get your activeDriverToCar on the server
            final ServerQuery getDriverToCar = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.GET);
            // The id is appended directly to the path, e.g. id 42 gives driver_to_car/42.
            getDriverToCar.SetPath("driver_to_car/" + id_driver_to_car);
            getDriverToCar.SetResultCallback(new SQResult() {
                @Override
                public void onComplete() {
                    // now parse it
                    DriverToCar someDriverToCar = null;
                    if (getDriverToCar.errorString.equals(SQError.NoErr)) {
                        try {
                            // The records object of the response is parsed with Gson; any
                            // exception replaces the error text so that the failure branch below
                            // reports it.
                            someDriverToCar = new Gson().fromJson(getDriverToCar.serverResponse.getJSONObject("records").toString(), DriverToCar.class);
                        } catch (Exception e) {
                            getDriverToCar.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                        }
                    }

                    // Copied to a final local so the nested callbacks can read it.
                    final DriverToCar driverToCar = someDriverToCar;

                    if (!getDriverToCar.errorString.equals(SQError.NoErr)) {
                        // just stop
                        if (completion != null) {
                            // The message is the localized prefix, a newline, then the server or
                            // parse error text.
                            completion.onComplete(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_driver_profile_failed) + "\n" + getDriverToCar.errorString);
                        }
                    } else {
                        // first let's get the driver
                        final SQGetDriver getDriver = new SQGetDriver(AppSettings.getDefaultContext());
                        // Requests run in the order driver, car, ratings, each started from the
                        // previous one's success callback; a failure at the driver or car step
                        // ends the chain with that step's error.
                        getDriver.Start(driverToCar.id_driver, new SQResult() {
                            @Override
                            public void onComplete() {
                                if (getDriver.errorString.equals(SQError.NoErr)) {
                                    // then let's get the car
                                    final SQGetCar getCar = new SQGetCar(AppSettings.getDefaultContext());
                                    getCar.Start(driverToCar.id_car, new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            if (getCar.errorString.equals(SQError.NoErr)) {
                                                // The car and driver-to-car link are attached before
                                                // ratings are fetched, so they are present on every
                                                // profile returned from here.
                                                getDriver.driver_2.activeCar = getCar.car;
                                                // attach the driver to car relation as well
                                                getDriver.driver_2.activeDriverToCar = driverToCar;
                                                // now let's try to get the driver ratings
                                                // a failure here still returns the driver
                                                final SQGetRatings getRatings = new SQGetRatings(AppSettings.getDefaultContext());
                                                getRatings.Start(getDriver.driver_2.id_driver, new SQResult() {
                                                    @Override
                                                    public void onComplete() {
                                                        // A ratings failure still returns the driver, with
                                                        // an empty rating list.
                                                        if (getRatings.errorString.equals(SQError.NoErr)) {
                                                            getDriver.driver_2.setRatings(getRatings.ratings);
                                                        } else {
                                                            getDriver.driver_2.setRatings(new ArrayList<>());
                                                        }

                                                        // Every tracked booking using this driver-to-car id
                                                        // gets the driver, so a later call for the same id
                                                        // is answered by the loop at the top without server
                                                        // calls.
                                                        for (Booking_Obj trackedBooking : trackedBookings) {
                                                            if (trackedBooking.Booking.id_driver_to_car.equals(getDriver.driver_2.activeDriverToCar.id_driver_to_car)) {
                                                                trackedBooking.Driver = getDriver.driver_2;
                                                            }
                                                        }

                                                        // The picture URL is the documents base URL followed
                                                        // directly by the driver's picture path.
                                                        getDriver.driver_2.complete_picture_url = AppSettings.documentsURL() + getDriver.driver_2.picture;
                                                        // return driver
                                                        if (completion != null) {
                                                            completion.onComplete(getDriver.driver_2, SQError.NoErr);
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (completion != null) {
                                                    completion.onComplete(null, getCar.errorString);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    if (completion != null) {
                                        completion.onComplete(null, getDriver.errorString);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // The request is only sent here, after its path and callback have been set.
            getDriverToCar.Start();
        }
    }

    // ========================= stop tracking matters =========================

    public void stopAllTracking() {
        stopAllTrackingReason(null);
    }

    public void stopAllTrackingDisconnected() {
        stopAllTrackingReason(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.disconnected));
    }

    /**
     * Does nothing unless tracking is on; a null reason posts the stop notification without
     * showing an info message.
     */
    public void stopAllTrackingReason(String reason) {
        if (isTracking) {
            // clear all tracked bookings
            trackedBookings.clear();
            // notifi to stop tracking for all
            notifiTrackStopForAllBookingsReason(reason);
            isTracking = false;
        }
    }

    /**
     * Removes every tracked booking with this id; the stop notification is posted only when none
     * remain, and then without a reason message.
     */
    public void stopTrackingForBookingID(String id_booking) {
        if (isTracking) {
            // remove it from the collection
            ArrayList<Booking_Obj> doneBookings = new ArrayList<>();
            for (Booking_Obj someBooking : trackedBookings) {
                if (someBooking.Booking.id_booking.equals(id_booking)) {
                    doneBookings.add(someBooking);
                }
            }
            trackedBookings.removeAll(doneBookings);
            // if no bookings are found, stop all tracking
            if (trackedBookings.size() == 0) {
                notifiTrackStopForAllBookingsReason(null);
                isTracking = false;
            }
        }
    }

    // ========================= local matters =========================

    private void setNotificationListeners() {
        // clear all when logged out
        NotificationCenter.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logout stops tracking without a reason message.
                stopAllTracking();
            }
        }, NotificationCenter.CSNotificationAccountManagerLogout);

        // clear on connection loss
        NotificationCenter.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Network loss stops tracking and shows the localized "disconnected" reason.
                stopAllTrackingDisconnected();
            }
        }, NotificationCenter.CSNotificationNetworkDisconnected);
    }

    // ========================= notification center matters =========================

    private void notifiTrackStopForAllBookingsReason(String reason) {
        if (reason != null) {
            // The reason is appended directly to the localized prefix, with no separator added
            // here.
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.tracking_stopped) + reason);
        }
        NotificationCenter.postNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStop);
    }
}
