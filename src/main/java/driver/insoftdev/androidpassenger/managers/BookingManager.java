/*
 * Holds the one booking being edited, plus an optional return booking, and turns each edit into
 * validation, server price requests and notifications. Form changes arrive as EventBus events in
 * onEvent, which dispatches through setBookingDataFromNotification to setters. Each setter writes
 * into bookingObj, and into returnBookingObj when a return leg exists, then calls
 * checkForValidBooking. When the booking is valid, checkForValidBooking starts
 * requestPriceForCurrentBookingsWithCompletionBlock, which runs distance requests and then one
 * price request, and reports through NotificationCenter. The return leg is a Gson copy of the main
 * booking with its route reversed by generateReturnBookingRoute. Responses that belong to an older
 * price run are dropped by comparing currentRequestNumber.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.Time;

import com.android.volley.Request;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.comparators.ViaRouteCheckpointComparator;
import driver.insoftdev.androidpassenger.customViews.BookingEntry;
import driver.insoftdev.androidpassenger.customViews.BookingFormView;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.PriceCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.model.LuggageHolder;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.PassengersHolder;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.BookingCharge;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.SQGetDistance;
import driver.insoftdev.androidpassenger.serverQuery.SQPostBooking;
import driver.insoftdev.androidpassenger.serverQuery.SQPriceRequest;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdateBookingStatus;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookingManager
{
    /**
     * Built eagerly when the class loads. During this first construction INSTANCE is still null,
     * so the constructor's guard passes once and throws for any later construction.
     */
    private static BookingManager INSTANCE = new BookingManager();
    /**
     * Shared PaymentManager handed out by getPaymentManager; this class calls its static
     * getPaymentMethods when applying the default payment method.
     */
    private static PaymentManager PAYMENT_MANAGER_INSTANCE = new PaymentManager();

    /**
     * Main booking. resetAllBookingData replaces it, and its RouteInfo.points_list is kept in the
     * order pickup, via points, dropoff by reorderRouteInfoCheckpoints.
     */
    public Booking_Obj bookingObj;
    /**
     * Return leg. It is set to null when the return journey, the pickup or the dropoff is removed,
     * and rebuilt as a deep copy by createReturnBooking. Code here only touches it after checking
     * hasReturnBooking.
     */
    public Booking_Obj returnBookingObj;

    /**
     * Null until a luggage event arrives, and cleared when the transport type toggles; a shuttle
     * booking without a return leg is invalid while this is null.
     */
    public LuggageHolder luggage;

    /**
     * Null until a passengers event arrives, and cleared when the transport type toggles; a
     * shuttle booking without a return leg needs it set before it can be valid.
     */
    public PassengersHolder passengers;

    /**
     * For a private booking without a return leg, checkForValidBooking treats a null car type as
     * incomplete.
     */
    public CarType carType;

    /**
     * Three states: true for towards the airport, false for from the airport, null when unset or
     * when the booking is private.
     */
    public Boolean toAirport;

    /**
     * Gates every write to returnBookingObj and decides whether the return leg is part of price
     * requests and posting.
     */
    public boolean hasReturnBooking;

    /**
     * True from the start of postCurrentBookingsWithCompletionBlock until its server response has
     * been handled.
     */
    public boolean postBookingRequestInProgress;

    public boolean postingInProgress;

    /**
     * Set by notifyManagerStartedComputingPrice and cleared by both the finished and the failed
     * notifier.
     */
    public boolean priceRequestInProgress;

    /**
     * Filled from the server response after a successful post. getCurrentBookingIDsString iterates
     * it, so it must be set before that call.
     */
    public ArrayList<String> currentBookingIDs;

    public PaymentMethod chosenPaymentMethod;

    BookingCharge returnBookingCharge;

    /**
     * Total returned by the last successful price run. It is 0.0 after a reset or for a
     * taxi-regime booking, and it is sent as "price" in the finished notification.
     */
    Double totalBookingPrice;

    BroadcastReceiver logoutReceiver;

    // data for computing prices
    int staticDistanceRequestsStarted;
    /**
     * These counters live on the instance, not in a local, so every concurrent
     * requestPriceForBookings call shares them.
     */
    int staticDistanceRequestsFinished;

    // data for canceling bookings with a certain state
    int nrOfCancelRequests;
    /**
     * Shared by all updateBookingsWithIDs calls; responses counts up toward requests, and -1 marks
     * a batch that has already reported an error.
     */
    int nrOfCancelResponses;

    // counts automatic pickup date updates, the booking is checked only every 10th one
    int automaticPickupDateCounter = 0;

    // shuttle pick up times
    public ArrayList shuttlePickupTimeIntervals; // keep null for not shuttle
    /**
     * A null interval list means intervals still have to be fetched. After a successful shuttle
     * price run with a null main list, the result's intervals are installed and the booking is
     * revalidated.
     */
    public ArrayList shuttleReturnPickupTimeIntervals; // keep null for not shuttle return bookings

    /**
     * Incremented at the start of each price run and copied into every distance and price request.
     * Callbacks whose copy no longer matches belong to a superseded run and are ignored.
     */
    private int currentRequestNumber = 0;

    public static BookingManager getInstance()
    {
        return INSTANCE;
    }

    public static PaymentManager getPaymentManager()
    {
        return PAYMENT_MANAGER_INSTANCE;
    }

    private BookingManager()
    {
        // Rejects any construction after the eager one in INSTANCE.
        if(INSTANCE != null) throw new IllegalStateException("Already instantiated");
        init();
    }

    private void init()
    {
        // Registers this object so that onEvent(BookingDataHolder) receives form events from the
        // default bus.
        EventBus.getDefault().register(this);
        // Runs before the listeners are set up. It may already trigger validation through
        // setPaymentMethod when a default method exists.
        resetAllBookingData();
        setNotificationListeners();
    }

// notification handling ======================================

    private void setNotificationListeners()
    {
        // The receiver is created here and registered under the account-logout notification name;
        // cleanUp unregisters it.
        logoutReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
        };
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
    }

// clean up =====================================================

    private void cleanUp()
    {
        // Reverses the registrations made in init, the EventBus subscription and the logout
        // receiver.
        EventBus.getDefault().unregister(this);
        NotificationCenter.unregisterReceiver(logoutReceiver);
    }

// public stuff =====================================================

    public void resetAllBookingData()
    {
        // Fresh main and return objects are made even though hasReturnBooking becomes false, so
        // returnBookingObj is non-null right after a reset.
        bookingObj = new Booking_Obj();
        returnBookingCharge = new BookingCharge();
        returnBookingObj = new Booking_Obj();
        hasReturnBooking = false;
        carType = null;
        luggage = null;
        passengers = null;
        postingInProgress = false;
        chosenPaymentMethod = null;
        totalBookingPrice = 0.0;
        // In shuttle-only mode both bookings start as shuttle transport, with the configured
        // shuttle car type id turned into a string by concatenation.
        if(AppSettings.getInstance().CSShuttleOnly)
        {
            bookingObj.isShuttleTransport = true;
            returnBookingObj.isShuttleTransport = true;
            bookingObj.Booking.id_car_type = "" + AppSettings.getInstance().CSShuttleIDCarType;
            returnBookingObj.Booking.id_car_type = "" + AppSettings.getInstance().CSShuttleIDCarType;
        }

        // apply defaults
        PaymentMethod defaultPaymentMethod = DefaultsManager.getDefaultPaymentMethod();
        // Applies the stored default payment method by matching its name against the available
        // methods. Every enabled method with that name is applied through setPaymentMethod, which
        // stores the default again and revalidates.
        if((defaultPaymentMethod != null) && (PaymentManager.getPaymentMethods() != null))
        {
            for(PaymentMethod somePaymentMethod : PaymentManager.getPaymentMethods())
            {
                if(somePaymentMethod.name.equals(defaultPaymentMethod.name) && somePaymentMethod.enabled)
                    setPaymentMethod(somePaymentMethod);
            }
        }
    }

    /**
     * Entry point for booking-form events from the EventBus.
     */
    public void onEvent(BookingDataHolder event)
    {
        // Events whose dataSource is 2 are ignored entirely.
        if(event.dataSource != 2)
        {
            // A null pickup or dropoff means the address was removed. A null via address is not
            // caught here and is later ignored by setBookingDataFromNotification.
            if((event.dataType == BookingEntry.DropoffAddress) && (event.data == null))
            {
                removeDropoffAddress();
            } else if((event.dataType == BookingEntry.PickupAddress) && (event.data == null))
            {
                removePickupAddress();
            }
            else setBookingDataFromNotification(event);
        }
    }

    /**
     * Replaces every via point with the given list and restores route order, then validates and
     * publishes the resulting via list. The list must be non-null; an empty list simply removes
     * all via points.
     */
    public void restructurateViaAddresses(ArrayList<RouteCheckpoint> viaAddresses)
    {
        removeViaAddresses();
        if(viaAddresses.size() > 0)
        {
            for(RouteCheckpoint checkpoint : viaAddresses)
            {
                bookingObj.RouteInfo.points_list.add(checkpoint);
            }

            // Added via points are appended after the dropoff, so the list is rebuilt as pickup,
            // sorted vias, dropoff.
            reorderRouteInfoCheckpoints();
        }
        // Runs even for an empty list, so removing all vias still revalidates the booking and may
        // request a price.
        checkForValidBooking();

        // notify changes
        EventBusManager.postNewViaStructure(getViaRouteCheckpoints(), 0);
    }

    /**
     * Returns the via checkpoints in their current list order, which after a reorder is the
     * comparator's order.
     */
    private ArrayList<RouteCheckpoint> getViaRouteCheckpoints()
    {
        ArrayList<RouteCheckpoint> someArray = new ArrayList<>();
        for(RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list)
        {
            if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia))
            {
                someArray.add(checkpoint);
            }
        }
        return someArray;
    }

    /**
     * method must be non-null because its name is read. The name is written into both legs when a
     * return exists, persisted as the default, and the booking is revalidated, which may start a
     * price request.
     */
    public void setPaymentMethod(PaymentMethod method)
    {
        chosenPaymentMethod = method;
        bookingObj.Booking.payment_method = method.name;
        if(hasReturnBooking && (returnBookingObj != null)) returnBookingObj.Booking.payment_method = method.name;
        DefaultsManager.setDefaultPaymentMethod(method);
        checkForValidBooking();
    }

    /**
     * Collects the via points first and removes them afterwards, because removing while iterating
     * points_list would break the for-each loop. It does not revalidate; callers do that.
     */
    public void removeViaAddresses()
    {
        ArrayList<RouteCheckpoint> objectsToRemove = new ArrayList<RouteCheckpoint>();
        for(RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list )
        {
            if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia))
            {
                objectsToRemove.add(checkpoint);
            }
        }
        bookingObj.RouteInfo.points_list.removeAll(objectsToRemove);
    }

    /**
     * Dispatches on dataType and casts data to the type that entry carries. Data of another type
     * throws ClassCastException. Each setter revalidates on its own.
     */
    public void setBookingDataFromNotification(BookingDataHolder notification)
    {
        // route checkpoints
        if((notification.dataType == BookingEntry.PickupAddress) || (notification.dataType == BookingEntry.ViaAddress) || (notification.dataType == BookingEntry.DropoffAddress))
        {
            // Null route data is ignored here; removals of pickup and dropoff are handled in
            // onEvent before reaching this method.
            if(notification.data != null)
            {
               RouteCheckpoint checkpoint = (RouteCheckpoint)notification.data;
                addRouteCheckpoint(checkpoint);
            }
        }
        else if(notification.dataType == BookingEntry.CarType)
        {
            if(notification.data != null)
            {
                CarType carType = (CarType)notification.data;
                setJourneyCarType(carType);
            }
        }
        else if((notification.dataType == BookingEntry.PickupTime) || (notification.dataType == BookingEntry.PickupTimeShuttle))
        {
            // A null date clears the pickup time. The automatic flag is passed on so setPickupDate
            // can throttle validation.
            if(notification.data == null) setPickupDate(null, notification.automatic);
            else
            {
                Date date = (Date)notification.data;
                setPickupDate(date, notification.automatic);
            }
        }
        else if(notification.dataType == BookingEntry.Passengers)
        {
            // setPassengers ignores a null holder, so the cast of null data is harmless.
            PassengersHolder passengersHolder = (PassengersHolder)notification.data;
            setPassengers(passengersHolder);
        }
        else if(notification.dataType == BookingEntry.TransportType)
        {
            // The string must be non-null because toggleShuttleTransport calls equals on it.
            toggleShuttleTransport((String)notification.data);
        }
        else if(notification.dataType == BookingEntry.ShuttleType)
        {
            toggleShuttleType((String)notification.data);
        }
        else if(notification.dataType == BookingEntry.Luggage)
        {
            LuggageHolder luggageHolder = (LuggageHolder)notification.data;
            setLuggage(luggageHolder);
        }
        else if((notification.dataType == BookingEntry.ReturnPickupTime) || (notification.dataType == BookingEntry.ReturnPickupTimeShuttle))
        {
            // Even a null date turns the return journey on; setReturnPickupDate then leaves the
            // return pickup time empty.
            Date date = (Date)notification.data;
            setReturnPickupDate(date);
        }
        else if(notification.dataType == BookingEntry.RemoveReturnPickup)
        {
            setNoReturnJourney();
        }
    }

    /**
     * Adds a checkpoint or replaces an existing one. Pickup and dropoff exist at most once and are
     * replaced in place; a via point is replaced only when its index matches. Any route edit on a
     * shuttle first resets both interval lists through setShuttleIntervals(null, null), which also
     * clears both pickup times. Example: in [pickup, via index 1, dropoff], adding via index 2
     * appends it and reorders, while adding a new pickup overwrites position 0.
     */
    private void addRouteCheckpoint(RouteCheckpoint checkpoint)
    {
        // if it's a shuttle, reset the shuttle pickup time intervals every time the route is modified
        if(bookingObj.isShuttleTransport) setShuttleIntervals(null, null);

        // replace route checkpoint with same type, keep last
        RouteCheckpoint toReplace = null;
        int indexToReplace = -1;
        for(int i=0; i<bookingObj.RouteInfo.points_list.size(); i++)
        {
            RouteCheckpoint oldCheckpoint = bookingObj.RouteInfo.points_list.get(i);
            // Match rule: same type, and either the type is not via, or both are via with equal
            // index.
            if((oldCheckpoint.type.equals(checkpoint.type) && (!oldCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia)) )
                    || (oldCheckpoint.type.equals(checkpoint.type)  && (oldCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia)) && (oldCheckpoint.index == checkpoint.index)  ) )
            {
                toReplace = oldCheckpoint;
                indexToReplace = i;
                break;
            }
        }
        // An in-place replacement keeps the list's order, so reordering is only needed after an
        // append.
        if((toReplace != null) && (indexToReplace != -1)) bookingObj.RouteInfo.points_list.set(indexToReplace, checkpoint);
        else
        {
            // The append lands after any dropoff, so the reorder that follows restores pickup
            // first and dropoff last.
            bookingObj.RouteInfo.points_list.add(checkpoint);

            // reorganize checkpoints
            reorderRouteInfoCheckpoints();
        }

        // clear and recompute data
        bookingObj.shouldComputeDistance = true;
        // Both legs are marked for a fresh distance request before validation, so a price run
        // triggered next recomputes their routes.
        if((returnBookingObj != null) && hasReturnBooking) returnBookingObj.shouldComputeDistance = true;

        // this will check or not if computing the price is necessary
        checkForValidBooking();

        // post notifications to find nearest driver if there is a new pickup
        if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup))
        {
            // Coordinates are stored as strings. If either fails to parse, both stay null and the
            // nearest-driver lookup is skipped.
            Double lat = null;
            Double lng = null;
            try{
                lat = Double.parseDouble(checkpoint.lat);
                lng = Double.parseDouble(checkpoint.lng);
            }
            catch(Exception e){}
            if((lat != null) && (lng != null)) AccountManager.getInstance().findNearestDriverAndNotify(true, lat, lng);
        }
    }

    /**
     * Removes the dropoff only when it is the last checkpoint, then turns the booking into a
     * taxi-regime booking and drops the return leg. The taxi-regime notification is posted after
     * validation.
     */
    private void removeDropoffAddress()
    {
        // if it's a shuttle, reset the shuttle pickup time intervals every time the route is modified
        if(bookingObj.isShuttleTransport)
        {
            // Intervals are nulled directly rather than through setShuttleIntervals, so pickup
            // times are kept and no new-intervals notification is posted.
            shuttleReturnPickupTimeIntervals = null; // don't keep a null array, let it truly be null
            shuttlePickupTimeIntervals = null;
        }

        RouteCheckpoint lastCheckpoint = null;
        if(bookingObj.RouteInfo.points_list.size() > 0)
            lastCheckpoint = bookingObj.RouteInfo.points_list.get(bookingObj.RouteInfo.points_list.size() - 1);
        if((lastCheckpoint != null) && lastCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff))
            bookingObj.RouteInfo.points_list.remove(lastCheckpoint);

        // this will check or not if computing the price is necessary
        bookingObj.isTaxiRegimeBooking = true;
        // A taxi-regime booking cannot have a return leg. checkForValidBooking recomputes
        // isTaxiRegimeBooking from the last checkpoint and reaches the same value here.
        hasReturnBooking = false; // automatically uncheck return booking if this is a taxi-regime booking
        returnBookingObj = null;

        checkForValidBooking();
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerTaxiRegimeBooking);
    }

    /**
     * Removes the first checkpoint only when it is a pickup and drops the return leg. Unlike
     * dropoff removal, it posts no taxi-regime notification.
     */
    private void removePickupAddress()
    {
        // if it's a shuttle, reset the shuttle pickup time intervals every time the route is modified
        if(bookingObj.isShuttleTransport)
        {
            shuttleReturnPickupTimeIntervals = null; // don't keep a null array, let it truly be null
            shuttlePickupTimeIntervals = null;
        }

        RouteCheckpoint firstCheckpoint = null;
        if(bookingObj.RouteInfo.points_list.size() > 0)
            firstCheckpoint = bookingObj.RouteInfo.points_list.get(0);
        if((firstCheckpoint != null) && firstCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup))
            bookingObj.RouteInfo.points_list.remove(firstCheckpoint);

        // this will check or not if computing the price is necessary
        hasReturnBooking = false; // automatically uncheck return booking if this is the pick-up address is removed
        // With no pickup the return route cannot be mirrored, so the return leg is discarded.
        returnBookingObj = null;

        checkForValidBooking();
    }

    /**
     * Rebuilds points_list as pickup, sorted via points, dropoff. If several pickups or dropoffs
     * are present, only the last one of each survives. Checkpoints of any other type are dropped.
     */
    public void reorderRouteInfoCheckpoints()
    {
        // split the route info into its components
        ArrayList<RouteCheckpoint> viaPoints = new ArrayList<RouteCheckpoint>();
        RouteCheckpoint pickup = null;
        RouteCheckpoint dropoff = null;
        for(RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list)
        {
            if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeVia)) viaPoints.add(checkpoint);
            else if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup)) pickup = checkpoint;
            else if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff)) dropoff = checkpoint;
        }

        // sort the via points and rebuild the route info
        Collections.sort(viaPoints, new ViaRouteCheckpointComparator());
        bookingObj.RouteInfo.points_list.clear();
        // A missing pickup or dropoff is skipped, so partial routes keep only what exists.
        if(pickup != null) bookingObj.RouteInfo.points_list.add(pickup);
        bookingObj.RouteInfo.points_list.addAll(viaPoints);
        if(dropoff != null) bookingObj.RouteInfo.points_list.add(dropoff);
    }

    /**
     * Same check with notifications always posted.
     */
    public boolean checkForCompleteRoute() { return checkForCompleteRouteAndNotify(true); }

    /**
     * Decides whether the route can be priced. A shuttle needs exactly [pickup, dropoff]. A
     * private route needs a pickup first and a dropoff last, or any last point when taxi regime is
     * enabled in the settings, and then every checkpoint must pass isValid. Example: a private
     * route [pickup, via] is complete only with taxi regime enabled and both points valid.
     */
    public boolean checkForCompleteRouteAndNotify(boolean notify)
    {
        boolean routeComplete = false;

        if(bookingObj.isShuttleTransport)
        {
            if(bookingObj.RouteInfo.points_list.size() != 2) routeComplete = false;
            else if(bookingObj.RouteInfo.points_list.get(0).type.equals(RouteCheckpoint.RouteCheckpointTypePickup)
                    && bookingObj.RouteInfo.points_list.get(1).type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff))
                routeComplete = true;
        }
        else
        {
            if(bookingObj.RouteInfo.points_list.size() == 0) routeComplete = false;
            else if(!bookingObj.RouteInfo.points_list.get(0).type.equals(RouteCheckpoint.RouteCheckpointTypePickup)) routeComplete = false;
            else if(bookingObj.RouteInfo.points_list.get(bookingObj.RouteInfo.points_list.size() - 1).type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff) || AppSettings.getInstance().CSEnableTaxiRegime)
            {
                routeComplete = true;
                for(RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list)
                {
                    if(!checkpoint.isValid())
                    {
                        routeComplete = false;
                        break;
                    }
                }
            }
            else
            {
                // This branch posts RouteIncomplete whatever notify is; with notify true it is
                // posted again below.
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerRouteIncomplete);
                routeComplete = false;
            }
        }

        // With notify false the caller only wants the answer; generateReturnBookingRoute uses it
        // that way.
        if(notify)
        {
            if(routeComplete)
            {
                // post notification
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerRouteComplete);
            } else
            {
                // also post notification to let the current controller know it should reset the map
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerRouteIncomplete);
            }
        }
        return routeComplete;
    }

    /**
     * Asks the server whether the checkpoint lies in the served area by POSTing its lat and lng to
     * booking/check_in_area. completion may be null and receives records.inRange from the
     * response.
     */
    public void checkRouteCheckoint(RouteCheckpoint routeCheckpoint, final BoolBlock completion)
    {
        // create the JSON data
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("lat", routeCheckpoint.lat);
            postData.put("lng", routeCheckpoint.lng);
        }
        catch (Exception e){}

        // send the server request
        final ServerQuery serverQuery = new ServerQuery(AppSettings.getDefaultContext(), Request.Method.POST);
        serverQuery.SetPath("booking/check_in_area");
        serverQuery.SetPostParams(postData);
        serverQuery.SetResultCallback(new SQResult()
        {
            @Override
            public void onComplete()
            {
                // Starts as true, so a missing or malformed response reports the point as in
                // range.
                boolean isValid = true;
                try
                {
                    isValid = serverQuery.serverResponse.getJSONObject("records").getBoolean("inRange");
                } catch(Exception e){}

                // The callback runs on whatever thread the query's result callback uses.
                if(completion != null) completion.onComplete(isValid);
            }
        });
        serverQuery.Start();
    }

    /**
     * Central validation after every edit. It returns whether the booking is complete, keeps
     * isTaxiRegimeBooking in step with the last checkpoint, and either starts a price run or posts
     * incomplete notifications. A failing check sets isValid false without stopping, so later
     * checks and the taxi-regime update still run.
     */
    public boolean checkForValidBooking()
    {
        // Stays null unless the wheelchair notice fails; it is posted with the incomplete
        // notification.
        String message = null;

        // check data for shuttle bookings
        boolean isValid = true;
        if(bookingObj.isShuttleTransport)
        {
            if(checkForCompleteRoute())
            {
                // An empty pickup time only makes a shuttle invalid once intervals are known. With
                // null intervals the price run can proceed and fetch them.
                if(bookingObj.Booking.pickup_time.equals("") && (shuttlePickupTimeIntervals != null))
                    isValid = false;
                else if(hasReturnBooking)
                {
                    // generate a return booking route based on data from the main booking
                    generateReturnBookingRoute();
                    // generateReturnBookingRoute needs returnBookingObj to be non-null whenever
                    // hasReturnBooking is true.
                    if(returnBookingObj.Booking.pickup_time.equals("") && (shuttleReturnPickupTimeIntervals != null))
                        isValid = false;
                }
                else
                {
                    // check passengers and luggage
                    if((passengers != null) && (luggage != null))
                    {
                        // check for wheelchair and time notice
                        if(AppSettings.getInstance().CSShuttleWheelchairEnabled
                                && (bookingObj.Booking.wheelchair != null)
                                && bookingObj.Booking.wheelchair
                                && !bookingObj.Booking.pickup_time.equals(""))
                        {
                            // Wheelchair pickups need advance notice. Example: a 120-minute notice
                            // at 10:00 gives a cutoff of 12:00, so a pickup at 11:30 fails and the
                            // message is formatted with 120.
                            long currentTimeInMillis = new Date().getTime();
                            currentTimeInMillis += AppSettings.getInstance().CSShuttleWheelchairTimeNotice * 60 * 1000;
                            Date dateUntilWheelchair = new Date(currentTimeInMillis);
                            // The cutoff is compared with the parsed pickup date; the non-empty
                            // pickup_time check above guards this call.
                            if(dateUntilWheelchair.compareTo(bookingObj.pickupDate()) > 0)
                            {
                                isValid = false;
                                message = String.format(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.wheelchair_notice_message)
                                        , AppSettings.getInstance().CSShuttleWheelchairTimeNotice);
                            }
                        }
                    }
                    else
                        isValid = false;
                }
            }
            else
                isValid = false;
        }
        else
        {
            if(checkForCompleteRoute())
            {
                // Private bookings always need a pickup time. The return leg needs its own time,
                // and the car type is checked only when there is no return leg.
                if(bookingObj.Booking.pickup_time.equals("")) isValid = false;
                else if(hasReturnBooking)
                {
                    // generate a return booking route based on data from the main booking
                    generateReturnBookingRoute();
                    if(returnBookingObj.Booking.pickup_time.equals("")) isValid = false;
                }
                else if(carType == null) isValid = false;
            }
            else isValid = false;
        }

        // check to make sure addresses are not 'NO_ADDRESS'
        for(RouteCheckpoint someCheckpoint : bookingObj.RouteInfo.points_list)
        {
            // A checkpoint holding the no-address placeholder makes the booking invalid, whatever
            // its type.
            if(someCheckpoint.address.equals(GPSManager.NoAddressString))
                isValid = false;
        }

        // check if it's a taxi regime booking
        RouteCheckpoint lastCheckpoint = null;
        if(bookingObj.RouteInfo.points_list.size() > 0) lastCheckpoint = bookingObj.RouteInfo.points_list.get(bookingObj.RouteInfo.points_list.size() - 1);
        // A booking whose route is empty or does not end in a dropoff is taxi regime. The price
        // run then skips server requests.
        if((lastCheckpoint == null) || (!lastCheckpoint.type.equals(RouteCheckpoint.RouteCheckpointTypeDropoff))) bookingObj.isTaxiRegimeBooking = true;
        else bookingObj.isTaxiRegimeBooking = false;

        // compute the price if the journey is valid
        if(isValid)
        {
            // Forces fresh distance requests for both legs before the price run, which is started
            // with no completion block.
            bookingObj.shouldComputeDistance = true;
            if((returnBookingObj != null) && hasReturnBooking) returnBookingObj.shouldComputeDistance = true;

            // request a new price
            requestPriceForCurrentBookingsWithCompletionBlock(null);
        }
        else
        {
            // notify that the booking is incomplete
            NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
            // The nearby-drivers notification is posted together with the incomplete one.
            NotificationCenter.postNotification(NotificationCenter.CSBookingManagerBookingIncomplete, message);
        }

        return isValid;
    }

    /**
     * A null car type is ignored. Choosing a car type sets the passenger count to its seat count
     * and zeroes both luggage counts, on both legs when a return exists, so it overrides earlier
     * passenger and luggage values.
     */
    private void setJourneyCarType(CarType carType)
    {
        if(carType != null)
        {
            this.carType = carType;
            bookingObj.Booking.id_car_type = carType.id_type;
            bookingObj.Booking.passengers_number = "" + carType.seats_number;
            bookingObj.Booking.checkin_luggage = "0";
            bookingObj.Booking.hand_luggage = "0";

            if(hasReturnBooking)
            {
                returnBookingObj.Booking.id_car_type = carType.id_type;
                returnBookingObj.Booking.passengers_number = "" + carType.seats_number;
                returnBookingObj.Booking.checkin_luggage = "0";
                returnBookingObj.Booking.hand_luggage = "0";
            }
            checkForValidBooking();
        }
    }

    /**
     * Switches between shuttle and private transport. Both modes first drop the cached intervals,
     * luggage and passengers. Shuttle mode sets the shuttle car type and clears the pickup time
     * and route results on both legs; private mode clears toAirport. Any other string only does
     * the clearing. It ends with a route-completeness notification, not a full validation, so no
     * price run starts here.
     */
    private void toggleShuttleTransport(String transportType)
    {
        // shuttle pickup time intervals
        shuttlePickupTimeIntervals = null;
        shuttleReturnPickupTimeIntervals = null;
        luggage = null;
        passengers = null;

        if(transportType.equals(BookingFormView.CSBookingFormBookingTypeShuttle))
        {
            bookingObj.isShuttleTransport = true;
            carType = null;
            bookingObj.Booking.id_car_type = "" + AppSettings.getInstance().CSShuttleIDCarType;
            bookingObj.Booking.pickup_time = "";
            bookingObj.RouteInfo.distance = null;
            bookingObj.RouteInfo.duration = null;
            bookingObj.RouteInfo.legs = null;
            if(hasReturnBooking)
            {
                returnBookingObj.Booking.id_car_type = "" + AppSettings.getInstance().CSShuttleIDCarType;
                returnBookingObj.Booking.pickup_time = "";
                returnBookingObj.RouteInfo.distance = null;
                returnBookingObj.RouteInfo.duration = null;
                returnBookingObj.RouteInfo.legs = null;
            }
        }
        else if(transportType.equals(BookingFormView.CSBookingFormBookingTypePrivate))
        {
            bookingObj.isShuttleTransport = false;
            toAirport = null;
        }
        checkForCompleteRoute();
    }

    /**
     * Maps the shuttle direction string to toAirport, with null for any other value, then only
     * posts route-completeness notifications.
     */
    private void toggleShuttleType(String transportType)
    {
        if(transportType.equals(BookingFormView.CSBookingFormShuttleTypeToAirport)) toAirport = true;
        else if(transportType.equals(BookingFormView.CSBookingFormShuttleTypeFromAirport))
            toAirport = false;
        else toAirport = null;
        checkForCompleteRoute();
    }

    /**
     * A null holder is ignored. The counts are stored as strings on both legs, and the wheelchair
     * flag is copied only when wheelchair support is enabled in the settings.
     */
    private void setPassengers(PassengersHolder passengers)
    {
        if(passengers != null)
        {
            this.passengers = passengers;
            bookingObj.Booking.passengers_number = "" + passengers.passengers;
            bookingObj.Booking.child_seats_number = "" + passengers.children;
            bookingObj.Booking.infant_seats_number = "" + passengers.infants;
            if(AppSettings.getInstance().CSShuttleWheelchairEnabled)
                bookingObj.Booking.wheelchair = passengers.wheelchair;

            if(hasReturnBooking)
            {
                returnBookingObj.Booking.passengers_number = "" + passengers.passengers;
                returnBookingObj.Booking.child_seats_number = "" + passengers.children;
                returnBookingObj.Booking.infant_seats_number = "" + passengers.infants;
                if(AppSettings.getInstance().CSShuttleWheelchairEnabled)
                    returnBookingObj.Booking.wheelchair = passengers.wheelchair;
            }

            checkForValidBooking();
        }
    }

    /**
     * A null holder is ignored. The counts go into both the Booking and Shuttle sections of each
     * leg, so private and shuttle requests see the same values.
     */
    private void setLuggage(LuggageHolder luggage)
    {
        if(luggage != null)
        {
            this.luggage = luggage;
            bookingObj.Booking.checkin_luggage = "" + luggage.checkin_luggage;
            bookingObj.Booking.hand_luggage = "" + luggage.hand_luggage;
            bookingObj.Shuttle.checkin_luggage = "" + luggage.checkin_luggage;
            bookingObj.Shuttle.hand_luggage = "" + luggage.hand_luggage;

            if(hasReturnBooking)
            {
                returnBookingObj.Booking.checkin_luggage = "" + luggage.checkin_luggage;
                returnBookingObj.Booking.hand_luggage = "" + luggage.hand_luggage;
                returnBookingObj.Shuttle.checkin_luggage = "" + luggage.checkin_luggage;
                returnBookingObj.Shuttle.hand_luggage = "" + luggage.hand_luggage;
            }
            checkForValidBooking();
        }
    }

    /**
     * Treats the date as a manual change, which always revalidates.
     */
    private void setPickupDate(Date date)
    {
        setPickupDate(date, false);
    }

    /**
     * An empty pickup_time means no pickup chosen; other values use the server date format.
     */
    private void setPickupDate(Date date, boolean automatic)
    {
        if(date == null) bookingObj.Booking.pickup_time = "";
        else bookingObj.Booking.pickup_time = Utilities.getServerStringFromDate(date);

        // Automatic updates revalidate only on every 10th call. Example: nine automatic updates
        // change pickup_time silently, and the tenth validates and resets the counter. A manual
        // update in between restarts the count.
        if(automatic) {
            automaticPickupDateCounter++;
            if(automaticPickupDateCounter == 10)
            {
                automaticPickupDateCounter = 0;
                checkForValidBooking();
            }
        } else
        {
            automaticPickupDateCounter = 0;
            checkForValidBooking();
        }
    }

    public void setNoReturnJourney()
    {
        hasReturnBooking = false;
        returnBookingObj = null;

        checkForValidBooking();
    }

    public void setReturnPickupDate(Date date)
    {
        // The flag must be set first, because createReturnBooking copies the main booking only
        // when it is true.
        hasReturnBooking = true;
        // Each call builds a fresh copy of the main booking, so return-specific fields set
        // earlier, other than those written again below, are replaced.
        createReturnBooking();
        generateReturnBookingRoute();

        if(date == null)
        {
            returnBookingObj.Booking.pickup_time = "";

            // if it's shuttle, reload the intervals for the return booking object only, to prevent overwriting the value from the previous update
            if(bookingObj.isShuttleTransport) setShuttleIntervals(shuttlePickupTimeIntervals, shuttleReturnPickupTimeIntervals);
        }
        else
        {
            // A new return time needs a new route and price for that leg.
            returnBookingObj.Booking.pickup_time = Utilities.getServerStringFromDate(date);

            // make sure you recompute the route and price when you modify the return date
            returnBookingObj.shouldComputeDistance = true;
        }

        checkForValidBooking();

        // Posted after validation and only when a date was set.
        if(date != null) NotificationCenter.postNotification(NotificationCenter.CSBookingManagerSetReturnPickupTime);
    }

    /**
     * A list counts as new unless both the stored and the incoming list are non-null and equal; a
     * new list replaces the stored one. Each new list clears the matching pickup time, because a
     * time picked from old intervals may no longer be offered. Example: setShuttleIntervals(null,
     * null) always counts both as new, clears both times and notifies.
     */
    private void setShuttleIntervals(ArrayList pickupIntervals, ArrayList returnPickupIntervals)
    {
        // reset the precalculated intervals when the route changes
        boolean newPickupIntervals = true;
        boolean newReturnPickupIntervasl = true;
        if((shuttlePickupTimeIntervals != null) && (pickupIntervals != null) && (shuttlePickupTimeIntervals.equals(pickupIntervals))) newPickupIntervals = false;
        else shuttlePickupTimeIntervals = pickupIntervals;
        if((shuttleReturnPickupTimeIntervals != null) && (returnPickupIntervals != null) && (shuttleReturnPickupTimeIntervals.equals(returnPickupIntervals))) newReturnPickupIntervasl = false;
        else shuttleReturnPickupTimeIntervals = returnPickupIntervals;

        if(newPickupIntervals) bookingObj.Booking.pickup_time = "";
        if((returnBookingObj != null) && newReturnPickupIntervasl) returnBookingObj.Booking.pickup_time = "";

        if(newPickupIntervals || newReturnPickupIntervasl)
        {
            JSONObject jsonObject = new JSONObject();
            try {
                // Listeners learn which lists changed through the "pickup" and "return" booleans.
                jsonObject.put("pickup", newPickupIntervals);
                jsonObject.put("return", newReturnPickupIntervasl);
            } catch (Exception e){}
            NotificationCenter.postNotificationWithJsonObject(NotificationCenter.CSBookingManagerNewShuttleIntervals, null, jsonObject);
        }
    }

    /**
     * Prices the current booking and, when present, its return leg; index 0 is the main leg and
     * index 1 the return. It runs the needed distance requests, then one price request, and
     * finally the internal completion, which updates totalBookingPrice, shuttle intervals and
     * notifications before calling completionBlock, which may be null. A taxi-regime booking skips
     * the server and is priced at 0.0.
     */
    public void requestPriceForCurrentBookingsWithCompletionBlock(final MapCallback completionBlock)
    {
        // get the objects in an array, with 0 being pickup and 1 being return
        final ArrayList<Booking_Obj> bookingObjectsArray = new ArrayList<Booking_Obj>();
        bookingObjectsArray.add(bookingObj);
        if(hasReturnBooking)
        {
            // The return route is mirrored from the current main route before pricing.
            generateReturnBookingRoute();
            bookingObjectsArray.add(returnBookingObj);
        }
        // prepare the bookings for price
        for(Booking_Obj someBooking : bookingObjectsArray)
        {
            someBooking.prepareForPrice();
        }

        // clear current request and notify that it started
        currentRequestNumber++;
        // Listeners hear that a price run started before any server request, and
        // priceRequestInProgress becomes true.
        notifyManagerStartedComputingPrice();

        // no need to request prices and routes for taximeter bookings
        if(!bookingObj.isTaxiRegimeBooking)
        {
            // place the two routes and a boolean indicator in a map
            // for return bookings, a failed request on the return route wil invalidate the main route
            final String distanceRequestError = SQError.NoErr;
            // The anonymous callbacks need shared mutable counters, so they live in a map captured
            // as a final local. "distanceRequestsStarted" is the number of legs, and the latest
            // failing distance error replaces "distanceRequestError".
            final Map varMap = new HashMap();
            varMap.put("distanceRequestsStarted", bookingObjectsArray.size());
            varMap.put("distanceRequestsFinished", new Integer(0));
            varMap.put("distanceRequestError", distanceRequestError);

            // the compute price object
            final MapCallback computePrice = new MapCallback()
            {
                // Runs once per leg as each distance result arrives, or at once when a leg needs
                // none. Only the call that makes finished equal started goes on. Example: two legs
                // give started 2; the first result makes finished 1 and the second makes it 2,
                // which sends the price request or passes on the stored error.
                @Override
                public void onComplete(String distanceErrorString, Map resultMap)
                {
                    // new completion, which receives the total price
                    final MapCallback completion = new MapCallback()
                    {
                        @Override
                        public void onComplete(String finalError, Map resultMap)
                        {
                            // A successful run stores the total. For a shuttle whose intervals are
                            // still unknown, it installs the returned intervals and revalidates
                            // instead of posting the finished notification.
                            if(finalError.equals(SQError.NoErr))
                            {
                                // update the total booking price
                                totalBookingPrice = (Double) resultMap.get("MapKeyTotalPrice");

                                // if it's a shuttle, update the shuttle-specific data
                                if(bookingObjectsArray.get(0).isShuttleTransport)
                                {
                                    if(shuttlePickupTimeIntervals == null)
                                    {
                                        // reset the precalculated intervals when the route changes
                                        setShuttleIntervals((ArrayList) resultMap.get("MapKeyShuttleIntervals"), (ArrayList) resultMap.get("MapKeyShuttleIntervalsReturn"));
                                        // When the result carried intervals, setShuttleIntervals
                                        // has just cleared the pickup time, so this check reports
                                        // the booking incomplete until a time is chosen from them.
                                        checkForValidBooking();
                                    }
                                    else notifyManagerFinishedComputingPrice();
                                }
                                else notifyManagerFinishedComputingPrice();
                            }
                            else
                            {
                                notifyManagerFailedComputingPriceWithError(finalError);
                            }

                            // no matter what kind of response this is, call the callback
                            if(completionBlock != null) completionBlock.onComplete(finalError, resultMap);
                        }
                    };

                    // if the distance error string is a failure, replace the one from the varMap
                    if(!distanceErrorString.equals(SQError.NoErr)) varMap.put("distanceRequestError", distanceErrorString);

                    // update the values in the map
                    varMap.put("distanceRequestsFinished", ((Integer)varMap.get("distanceRequestsFinished")) + 1);

                    // Only the last distance result of this run gets past here.
                    if(((Integer)varMap.get("distanceRequestsFinished")) == ((Integer)varMap.get("distanceRequestsStarted")))
                    {
                        // if the error is still noerr, then compute the price
                        if(((String)varMap.get("distanceRequestError")).equals(SQError.NoErr))
                        {
                            // compute the price based on the map
                            final SQPriceRequest priceRequest = new SQPriceRequest(AppSettings.getDefaultContext());
                            // Tags the price request with the run number, so its callback can tell
                            // whether a newer run has started.
                            priceRequest.currentRequestNumber = currentRequestNumber;
                            priceRequest.voucher = AccountManager.getInstance().getActiveVoucher();
                            priceRequest.Start(bookingObjectsArray,  new SQResult()
                            {
                                @Override
                                public void onComplete()
                                {
                                    // only process the price if we're processing the last request
                                    if(priceRequest.currentRequestNumber == currentRequestNumber)
                                    {
                                        // first of all, check if the voucher is valid
                                        Double requestTotalPrice = null;
                                        // An invalid voucher is shown to the user and deactivated,
                                        // and the whole run is started again with the same
                                        // completionBlock, so the new run prices without it.
                                        if(priceRequest.invalidVoucher && (priceRequest.voucher != null))
                                        {
                                            // display message, delete voucher, post notification and request price again
                                            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.we_are_sorry_voucher_expired)
                                                    + " : " + priceRequest.voucher.code);
                                            AccountManager.getInstance().deactivateVoucher(priceRequest.voucher);
                                            NotificationCenter.postNotification(NotificationCenter.CSVouchersUpdated);
                                            requestPriceForCurrentBookingsWithCompletionBlock(completionBlock);
                                        }
                                        else
                                        {
                                            // all is fine, assemble the total price
                                            if(priceRequest.errorString.equals(SQError.NoErr))
                                            {
                                                // update the current booking objects with the newest data
                                                for(int i=0 ; i < bookingObjectsArray.size(); i++)
                                                {
                                                    // Assumes computedBookingObjects has the same size
                                                    // and order as bookingObjectsArray. Only the charge,
                                                    // duration and distance are copied back onto the
                                                    // live objects.
                                                    bookingObjectsArray.get(i).BookingCharge = priceRequest.computedBookingObjects.get(i).BookingCharge;
                                                    bookingObjectsArray.get(i).Booking.duration = priceRequest.computedBookingObjects.get(i).Booking.duration;
                                                    bookingObjectsArray.get(i).Booking.journey_distance = priceRequest.computedBookingObjects.get(i).Booking.journey_distance;

                                                    // finally, update the signable objects so they don't need to be prepared for price again
                                                    bookingObjectsArray.get(i).prepareForPost();
                                                }
                                                // Stays null when the price request failed, so the
                                                // result map then carries a null total.
                                                requestTotalPrice = priceRequest.totalPrice;
                                            }
                                            // build the map for the callback
                                            Map resultMap = new HashMap();
                                            resultMap.put("MapKeyTotalPrice", requestTotalPrice);
                                            if(priceRequest.shuttlePickupTimeIntervals != null)
                                                resultMap.put("MapKeyShuttleIntervals", priceRequest.shuttlePickupTimeIntervals);
                                            if(priceRequest.shuttleReturnPickupTimeIntervals != null)
                                                resultMap.put("MapKeyShuttleIntervalsReturn", priceRequest.shuttleReturnPickupTimeIntervals);
                                            resultMap.put("MapKeyTotalPrice", requestTotalPrice);

                                            // call the completion block
                                            completion.onComplete(priceRequest.errorString, resultMap);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A failed distance request ends the run without a price request, and
                            // the completion receives a null map.
                            completion.onComplete((String)varMap.get("distanceRequestError"), null);
                        }
                    }
                }
            };

            // Shuttle prices need no distance requests. Finished is set to started minus one, so
            // the single call that follows completes the count, for example 2 - 1 = 1, then 2.
            if(bookingObjectsArray.get(0).isShuttleTransport)
            {
                varMap.put("distanceRequestsFinished", ((Integer)varMap.get("distanceRequestsStarted")) - 1);
                computePrice.onComplete(SQError.NoErr, null);
            }
            else
            {
                // request the route distance and price for each element
                for(int i=0; i < bookingObjectsArray.size(); i++)
                {
                    final int index = i;

                    // A leg whose route is still current counts as finished at once, within this
                    // loop.
                    if(!bookingObjectsArray.get(i).shouldComputeDistance) computePrice.onComplete(SQError.NoErr, null);
                    else
                    {
                        final SQGetDistance distanceRequest = new SQGetDistance(AppSettings.getDefaultContext());
                        distanceRequest.currentRequestNumber = currentRequestNumber;

                        // Each leg gets its own distance request; index captures the leg's
                        // position for the callback.
                        distanceRequest.Start(bookingObjectsArray.get(i), new SQResult() {
                            @Override
                            public void onComplete() {
                                // only proceed if current request number matches request number
                                if (distanceRequest.currentRequestNumber == currentRequestNumber) {
                                    // send an event with the new route, if it's the first call (displayed on the map)
                                    if ((index == 0) && (distanceRequest.serverDistance != null))
                                        EventBusManager.postNewRoute(distanceRequest.serverDistance);

                                    // if the route was calculated correctly, update the booking object
                                    if (distanceRequest.errorString.equals(SQError.NoErr)) {
                                        // Route results are stored only on success, and
                                        // shouldComputeDistance is then cleared so later runs
                                        // reuse the route. The error string, NoErr on success, is
                                        // always passed on to computePrice.
                                        bookingObjectsArray.get(index).RouteInfo.distance = distanceRequest.serverDistance.distance;
                                        bookingObjectsArray.get(index).RouteInfo.duration = distanceRequest.serverDistance.duration;
                                        bookingObjectsArray.get(index).RouteInfo.legs = distanceRequest.serverDistance.legs;
                                        bookingObjectsArray.get(index).RouteInfo.old_distance = distanceRequest.serverDistance.oldDistance;
                                        bookingObjectsArray.get(index).shouldComputeDistance = false; // change flag to indicate that data doesn't need to be updated again
                                    }

                                    // always pass the error string
                                    computePrice.onComplete(distanceRequest.errorString, null);
                                }
                            }
                        });
                    }
                }
            }
        }
        else
        {
            // reset the booking price and notify that we finished the computing
            hasReturnBooking = false;
            // The taxi-regime branch has already turned off the return leg, so only the main
            // booking is prepared for posting.
            bookingObj.prepareForPost();
            totalBookingPrice = 0.0;
            notifyManagerFinishedComputingPrice();
            if(completionBlock != null)
            {
                Map resultMap = new HashMap();
                resultMap.put("MapKeyTotalPrice", totalBookingPrice);
                // completionBlock gets NoErr and a total of 0.0.
                completionBlock.onComplete(SQError.NoErr, resultMap);
            }
        }
    }

    /**
     * Prices any list of bookings without touching the current booking state. A taxi-regime
     * booking in the list fails at once with a localized message. Otherwise it requests every
     * route, then one price for all, and passes the computed objects, total and error to
     * completionBlock. An empty list starts no request and never calls back.
     */
    public void requestPriceForBookings(final ArrayList<Booking_Obj> bookingObjectsArray, final PriceCallback completionBlock)
    {
        boolean containsTaxiRegimeBooking = false;
        for (Booking_Obj someBooking : bookingObjectsArray) {
            // Each booking is prepared for pricing before the taxi-regime scan, so the preparation
            // happens even when the call fails.
            someBooking.prepareForPrice();
            if (someBooking.isTaxiRegimeBooking) containsTaxiRegimeBooking = true;
        }

        // no need to request price and routes for taximeter bookings
        if(!containsTaxiRegimeBooking)
        {
            // first of all, request all the routes
            staticDistanceRequestsStarted = bookingObjectsArray.size();
            staticDistanceRequestsFinished = 0;


            for (final Booking_Obj bookingObj : bookingObjectsArray) {
                final SQGetDistance distanceRequest = new SQGetDistance(AppSettings.getDefaultContext());
                // The run number is copied, but this callback never compares it, so results from
                // an older call are still applied.
                distanceRequest.currentRequestNumber = currentRequestNumber;
                distanceRequest.Start(bookingObj, new SQResult() {
                    @Override
                    public void onComplete() {
                        // Only successful routes raise the finished count, so one failure keeps it
                        // below started and the price request never starts.
                        if (distanceRequest.errorString.equals(SQError.NoErr)) {
                            ServerDistance serverDistance = distanceRequest.serverDistance;
                            bookingObj.RouteInfo.distance = serverDistance.distance;
                            bookingObj.RouteInfo.duration = serverDistance.duration;
                            bookingObj.RouteInfo.legs = serverDistance.legs;
                            bookingObj.RouteInfo.old_distance = serverDistance.oldDistance;
                            bookingObj.shouldComputeDistance = false;
                            staticDistanceRequestsFinished++;
                        }

                        if (!distanceRequest.errorString.equals(SQError.NoErr)) {
                            // Each failed route calls completionBlock separately, so several
                            // failures give several error callbacks.
                            if(completionBlock != null) completionBlock.onComplete(null, null, distanceRequest.errorString);
                        } else {
                            // The price request starts only when every route has succeeded.
                            if (staticDistanceRequestsFinished == staticDistanceRequestsStarted) {
                                // after all the routes were requested, then request the prices
                                final SQPriceRequest priceRequest = new SQPriceRequest(AppSettings.getDefaultContext());
                                priceRequest.Start(bookingObjectsArray, new SQResult() {
                                    @Override
                                    public void onComplete() {
                                        completionBlock.onComplete(priceRequest.computedBookingObjects, priceRequest.totalPrice, priceRequest.errorString);
                                    }
                                });
                            }
                        }

                    }
                });
            }
        }
        else
        {
            if(completionBlock != null)
            {
                completionBlock.onComplete(null, null,
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_compute_price_need_pickup_dropoff));
            }
        }
    }


    /**
     * Sets newBookingStatus on every listed booking. Each failing response calls completionBlock
     * with its error and sets the response count to -1, which keeps it from ever reaching the
     * request count, so no success call follows. With all n responses successful, completionBlock
     * is called once with NoErr. An empty list never calls back.
     */
    public void updateBookingsWithIDs(ArrayList<String> bookingIDs, String newBookingStatus, final StringCallback completionBlock)
    {
        // prepare for completion
        nrOfCancelRequests = bookingIDs.size();
        nrOfCancelResponses = 0;

        for(String bookingID : bookingIDs)
        {
            updateBookingWithID(bookingID, newBookingStatus, new MapCallback() {
                @Override
                public void onComplete(String errorString, Map resultMap)
                {
                    nrOfCancelResponses++;

                    // if there's an errorString, other than NoErr, immediately call the error with callback
                    if(!errorString.equals(SQError.NoErr))
                    {
                        if(completionBlock != null) completionBlock.onComplete(errorString);
                        // Example: with three requests and the first failing, the count goes -1,
                        // then 0, then 1, never 3.
                        nrOfCancelResponses = -1; // insert stopper for second call
                    }

                    // after all responsee have been received, call the callback with the last error string
                    if(nrOfCancelRequests == nrOfCancelResponses)
                    {
                        if(completionBlock != null) completionBlock.onComplete(errorString);
                    }
                }
            });
        }
    }

    public void updateBookingWithID(String bookingID, String newBookingStatus, final MapCallback completionBlock)
    {
        // update the booking on the server
        final SQUpdateBookingStatus request = new SQUpdateBookingStatus(AppSettings.getDefaultContext());
        // completionBlock, when given, receives the request's error string and a null map.
        request.Start(bookingID, newBookingStatus, new SQResult() {
            @Override
            public void onComplete() {
                if(completionBlock != null) completionBlock.onComplete(request.errorString, null);
            }
        });
    }

    /**
     * Marks the booking cancelled on the server and sends the cancellation email only when that
     * update succeeds. completionBlock, which may be null, gets the update's error either way.
     */
    public void cancelBooking(final Booking_Obj booking, final StringCallback completionBlock)
    {
        // update the booking on the server
        updateBookingWithID(booking.Booking.id_booking, CSBookingStatus.Cancelled, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {

                // send the cancel booking email if there was no error
                if(errorString.equals(SQError.NoErr))
                {
                    // The email notification takes a list, here holding just this booking.
                    SNotificationManager.getInstance().postEmailNotification(NotificationTemplate.EmailCancelled,
                            new ArrayList<Booking_Obj>(){{add(booking);}});
                }

                if (completionBlock != null) completionBlock.onComplete(errorString);
            }
        });
    }

    /**
     * Posts the current booking, plus its return leg, to the server, with started and finished
     * notifications around the request. The return route is regenerated first, so it mirrors the
     * latest main route.
     */
    public void postCurrentBookingsWithCompletionBlock(final MapCallback completionBlock)
    {
        // set up booking manager for posting
        postBookingRequestInProgress = true;
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostingStarted);

        // if return booking, generate the return booking
        generateReturnBookingRoute();

        // post the bookings to the server
        final ArrayList<Booking_Obj> bookingObjectsArray = getBookingObjects();
        final SQPostBooking request = new SQPostBooking(AppSettings.getDefaultContext());
        request.Start(bookingObjectsArray, new SQResult()
        {
            @Override
            public void onComplete()
            {
                if(request.errorString.equals(SQError.NoErr))
                {
                    // iterate through all bookings and increment uses for used vouchers
                    for(Booking_Obj someBooking : bookingObjectsArray)
                    {
                        // On success every booking with a voucher id counts one use of that
                        // voucher, with the discount from its charge.
                        if (someBooking.Booking.id_voucher != null)
                            AccountManager.getInstance().incrementUsesForVoucherWithID(someBooking.Booking.id_voucher, someBooking.BookingCharge.voucher_discount);
                    }

                    // The server's ids are kept so getCurrentBookingIDsString can report them.
                    currentBookingIDs = request.bookingIDs;
                    NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostedBookingOk);
                }
                else
                {
                    NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostedBookingFail, request.errorString);
                }
                // completionBlock runs before the in-progress flag is cleared and before the
                // finished notification, on success and on failure.
                completionBlock.onComplete(request.errorString, null);
                postBookingRequestInProgress = false;
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerPostingFinished);
            }
        });
    }

    public void createReturnBooking()
    {
        // Does nothing unless hasReturnBooking is already true.
        if(hasReturnBooking)
        {
            // create a new object
            Gson gson = new Gson();
            // The Gson round trip makes a deep copy, so editing the return leg never changes
            // objects shared with bookingObj.
            returnBookingObj = gson.fromJson(gson.toJson(bookingObj).toString(), Booking_Obj.class);
            generateReturnBookingRoute();
        }
    }

    /**
     * Mirrors the main route into the return leg when the main route is complete, and keeps the
     * shuttle return_booking flags in step with hasReturnBooking. Example: [pickup A, via B,
     * dropoff C] becomes [pickup C, via B, dropoff A]. Via points keep their own index values.
     * With an incomplete main route, the return route is left unchanged.
     */
    public void generateReturnBookingRoute()
    {
        if(!hasReturnBooking)
        {
            bookingObj.Shuttle.return_booking = false;
        }
        else
        {
            // Checks completeness without posting route notifications.
            if(checkForCompleteRouteAndNotify(false))
            {
                // copy the route info points list from the main booking object
                returnBookingObj.RouteInfo.points_list = new ArrayList<>();
                for (RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list)
                {
                    // Copies each checkpoint, so retyping the ends of the return route leaves the
                    // main route's checkpoints unchanged.
                    RouteCheckpoint newCheckpoint = new RouteCheckpoint(checkpoint);
                    returnBookingObj.RouteInfo.points_list.add(newCheckpoint);
                }

                // reverse the return booking route points list
                Collections.reverse(returnBookingObj.RouteInfo.points_list);

                // the first and last point need to be changed from pickup and dropoff to match the regular route
                returnBookingObj.RouteInfo.points_list.get(0).type = RouteCheckpoint.RouteCheckpointTypePickup;
                // After the reverse, the old dropoff is first and the old pickup is last, so their
                // types are swapped back.
                returnBookingObj.RouteInfo.points_list.get(returnBookingObj.RouteInfo.points_list.size() - 1).type = RouteCheckpoint.RouteCheckpointTypeDropoff;

                // also update the return booking object with the new route data
                returnBookingObj.Booking.pickup_address = returnBookingObj.RouteInfo.points_list.get(0).address;
                // The flat pickup and dropoff fields are copied from the ends of the reversed
                // route.
                returnBookingObj.Booking.pickup_lat = returnBookingObj.RouteInfo.points_list.get(0).lat;
                returnBookingObj.Booking.pickup_lng = returnBookingObj.RouteInfo.points_list.get(0).lng;
                returnBookingObj.Booking.dropoff_address = returnBookingObj.RouteInfo.points_list.get(returnBookingObj.RouteInfo.points_list.size() - 1).address;
                returnBookingObj.Booking.dropoff_lat = returnBookingObj.RouteInfo.points_list.get(returnBookingObj.RouteInfo.points_list.size() - 1).lat;
                returnBookingObj.Booking.dropoff_lng = returnBookingObj.RouteInfo.points_list.get(returnBookingObj.RouteInfo.points_list.size() - 1).lng;
            }

            // if shuttle
            if(bookingObj.isShuttleTransport)
            {
                // A shuttle return leg is marked on both bookings.
                returnBookingObj.isShuttleTransport = true;
                bookingObj.Shuttle.return_booking = true;
                returnBookingObj.Shuttle.return_booking = true;
            }
        }
    }

    /**
     * Tells whether date falls before the main trip's arrival plus the return driver wait.
     * Example: pickup 10:00, duration "1800" seconds and a 15-minute wait give 10:45, so 10:30 is
     * quick. It returns false when no pickup time is set.
     */
    public static boolean isQuickReturnDate(Date date)
    {
        boolean quickReturn = false;
        if(!getInstance().bookingObj.Booking.pickup_time.equals(""))
        {
            long pickupMillis = Utilities.getDateFromString(getInstance().bookingObj.Booking.pickup_time).getTime();
            try
            {
                // Duration is in seconds. A duration that cannot be parsed throws before the wait
                // time is added, so then neither addition applies.
                pickupMillis += Double.parseDouble(getInstance().bookingObj.Booking.duration) * 1000;
                pickupMillis += (AppSettings.getInstance().CSBookingReturnDriverWaitTime * 60 * 1000);
            } catch(Exception e){}
            Date dateUntilQuick = new Date(pickupMillis);
            if(date.compareTo(dateUntilQuick) < 0) quickReturn = true;
        }
        return quickReturn;
    }


    /**
     * Index 0 is the main booking, and index 1 is the return leg when one is active.
     */
    public static ArrayList<Booking_Obj> getBookingObjects()
    {
        ArrayList<Booking_Obj> bookingObjects = new ArrayList<Booking_Obj>();
        bookingObjects.add(getInstance().bookingObj);
        if(getInstance().hasReturnBooking) bookingObjects.add(getInstance().returnBookingObj);
        return bookingObjects;
    }

    /**
     * Returns the pickup checkpoint's coordinates, or the last known device location when there is
     * no pickup. Coordinates are parsed as float, so they carry float precision.
     */
    public Location getPickupLocation()
    {
        Location location = GPSManager.lastKnownDeviceLocation;
        if((bookingObj != null) && (bookingObj.RouteInfo != null) && (bookingObj.RouteInfo.points_list != null))
        {
            for (RouteCheckpoint checkpoint : bookingObj.RouteInfo.points_list)
            {
                if(checkpoint.type.equals(RouteCheckpoint.RouteCheckpointTypePickup))
                {
                    try
                    {
                        // The new Location replaces the device one before parsing, so a parse
                        // failure returns it with only the coordinates set before the failure.
                        location = new Location("");
                        location.setLatitude(Float.parseFloat(checkpoint.lat));
                        location.setLongitude(Float.parseFloat(checkpoint.lng));
                    } catch (Exception e){}
                    break;
                }
            }
        }
        return location;
    }

    /**
     * Joins the ids with commas and no spaces, for example "12,13". currentBookingIDs must be
     * non-null.
     */
    public String getCurrentBookingIDsString()
    {
        String string = "";
        for(String oneID : currentBookingIDs)
        {
            if(string.equals("")) string += oneID;
            else string += "," + oneID;
        }
        return string;
    }

    /**
     * Same comma joining as getCurrentBookingIDsString, over each booking's id_booking.
     */
    public static String getBookingIDsForBookings(ArrayList<Booking_Obj> bookings)
    {
        String string = "";
        for(Booking_Obj bookingObj : bookings)
        {
            if(string.equals("")) string += bookingObj.Booking.id_booking;
            else string += "," + bookingObj.Booking.id_booking;
        }
        return string;
    }

    public static ArrayList getBookingIDsArrayForBookings(ArrayList<Booking_Obj> bookings)
    {
        ArrayList ids = new ArrayList();

        for(Booking_Obj bookingObj : bookings)
        {
            ids.add(bookingObj.Booking.id_booking);
        }

        return ids;
    }

    /**
     * Main pickup time plus the trip duration in seconds, without the driver wait used by
     * isQuickReturnDate. Example: 10:00 plus "1800" gives 10:30. It returns null when the pickup
     * time is empty or RouteInfo has no duration.
     */
    public Date getQuickReturnDate()
    {
        Date returnPickupTime = null;

        if(!bookingObj.Booking.pickup_time.equals("") && (bookingObj.RouteInfo.duration != null))
        {
            returnPickupTime = Utilities.getDateFromString(bookingObj.Booking.pickup_time);
            int seconds = 0;
            try
            {
                // The Booking duration must be a whole number of seconds; otherwise it counts as 0
                // and the pickup time is returned unchanged.
                seconds = Integer.parseInt(bookingObj.Booking.duration);
            }
            catch (Exception e){}
            returnPickupTime.setTime(returnPickupTime.getTime() + (seconds * 1000));
        }

        return returnPickupTime;
    }

    /**
     * Earliest pickup allowed: now plus the "from" threshold in minutes, or now when the threshold
     * is 0 or less. Example: 30 gives now plus 30 minutes, and the result goes through
     * Utilities.roundDateToMinute with 5.
     */
    public static Date getMinimumPickupDate()
    {
        Date candidateDate;
        if(AppSettings.getInstance().CSBookingTimeTresholdFrom <= 0)
        {
            candidateDate = new Date();
        }
        else
        {
            Time currentTime = new Time();
            currentTime.setToNow();
            long toMillis = currentTime.toMillis(false);
            // Long arithmetic keeps large minute thresholds from overflowing int.
            long toAdd = AppSettings.getInstance().CSBookingTimeTresholdFrom * 60L * 1000L;
            toMillis += toAdd;

            candidateDate = new Date();
            candidateDate.setTime(toMillis);
        }

        // round the date
        return Utilities.roundDateToMinute(candidateDate, 5);
    }

    /**
     * Latest pickup allowed: now plus the "to" threshold in minutes. A threshold of 0 or less
     * gives null, which is still passed to roundDateToMinute.
     */
    public static Date getMaximumPickupDate()
    {
        Date candidateDate;
        if(AppSettings.getInstance().CSBookingTimeTresholdTo <= 0)
        {
            candidateDate = null;
        }
        else
        {
            Time currentTime = new Time();
            currentTime.setToNow();
            long toMillis = currentTime.toMillis(false);
            long toAdd = AppSettings.getInstance().CSBookingTimeTresholdTo * 60L * 1000L;
            toMillis += toAdd;

            candidateDate = new Date();
            candidateDate.setTime(toMillis);
        }

        // round the date
        return Utilities.roundDateToMinute(candidateDate, 5);
    }

// private stuff =================================================

    private void notifyManagerFinishedComputingPrice()
    {
        // Clears the in-progress flag, then sends the price and trip data as a JSON string with
        // the finished notification. The return fields are added only when a return leg is active.
        priceRequestInProgress = false;
        // prepare user info object
        JSONObject userInfo = new JSONObject();
        try
        {
            userInfo.put("price", totalBookingPrice);
            userInfo.put("paymentMethod", bookingObj.Booking.payment_method);
            userInfo.put("distance", bookingObj.Booking.journey_distance);
            userInfo.put("duration", bookingObj.Booking.duration);
            userInfo.put("returnBooking", hasReturnBooking);
            if(hasReturnBooking)
            {
                userInfo.put("returnPickupTime", returnBookingObj.Booking.pickup_time);
                userInfo.put("returnDistance", returnBookingObj.Booking.journey_distance);
                userInfo.put("returnDuration", returnBookingObj.Booking.duration);
            }
            userInfo.put("isTaxiRegimeBooking", bookingObj.isTaxiRegimeBooking);
            // isShuttleTransport can be null, and then it is left out of the payload.
            if(bookingObj.isShuttleTransport != null) userInfo.put("isShuttleTransport", bookingObj.isShuttleTransport);
        }
        catch (Exception e){}

        // finished creating a valid booking
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerFinishedComputingPriceOk, userInfo.toString());
    }

    private void notifyManagerStartedComputingPrice()
    {
        // Marks a run as in progress before any request goes out.
        priceRequestInProgress = true;
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerStartedPriceRequest);
    }

    private void notifyManagerFailedComputingPriceWithError(String errorString)
    {
        // Clears the in-progress flag and posts the error string with the failure notification.
        priceRequestInProgress = false;
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerFinishedComputingPriceFail, errorString);
    }
}
