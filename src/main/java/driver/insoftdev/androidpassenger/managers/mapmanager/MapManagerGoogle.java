/*
 * Drives a Google Maps view for booking a ride. It draws pickup, dropoff and via pins plus
 * nearby-driver pins as markers, and keeps each marker's MapCheckpoint in a map keyed by marker id
 * alongside a list of live markers. Booking changes arrive as EventBus onEvent calls and
 * NotificationCenter broadcasts, both registered from the constructor through
 * setNotificationListeners. A long press asks the user which route point to add there, and
 * dragging a route pin is reported through onRoutePinDragged. addMarker replaces any marker with
 * the same type and index, and adding a route pin refits the camera unless auto-zoom is off; the
 * logout broadcast tears everything down through cleanUp.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.BookingDataViaStructure;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.model.MapCheckpoint;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.SimpleCoord;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MapManagerGoogle extends MapManager {

    private static final String separator = "@";

    private MapView mapView;

    /**
     * Polyline drawn from the last ServerDistance event; it is removed before each new route is
     * drawn, when a price request starts, and by resetMap.
     */
    private Polyline currentRoute;

    private Context context;

    private GoogleMap map;

    /**
     * Links each drawn marker, by Marker.getId(), to the checkpoint it shows; addMarker and
     * removeMarker keep it in step with mapMarkers, and every type or index lookup goes through
     * it.
     */
    private Map<String, MapCheckpoint> mapCheckpoints;

    /**
     * Markers this class has added and not yet removed; all lookups by type walk this list first,
     * so only markers still listed here are ever matched.
     */
    private ArrayList<Marker> mapMarkers;

    /**
     * When false, zoomToAnnotations only moves the camera if called with forced set to true;
     * zoomAtAnnotation ignores it.
     */
    private boolean autoZoomEnabled = true;

    /**
     * Wires the long-press, drag and click listeners, asks for nearby drivers once, and registers
     * the notification listeners; the context is kept for pickers and marker icon bitmaps.
     */
    public MapManagerGoogle(MapView mapV, Context context) {
        mapMarkers = new ArrayList<Marker>();
        mapCheckpoints = new HashMap<String, MapCheckpoint>();
        this.context = context;
        mapView = mapV;
        map = mapView.getMap();
        // Initializes the Maps library so BitmapDescriptorFactory and CameraUpdateFactory can be
        // used by addMarker and the zoom methods.
        MapsInitializer.initialize(context);
        mapView.getMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                final String pickup = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup);
                final String dropoff = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff);
                final String via = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.via);
                // The option list is rebuilt on each press and the picker's result index refers to
                // it; with CSForceTaxiRegime set, dropoff is left out, so index 1 means via rather
                // than dropoff.
                final ArrayList<String> options = new ArrayList<String>() {{
                    add(pickup);
                    if (!AppSettings.getInstance().CSForceTaxiRegime) {
                        add(dropoff);
                    }
                    add(via);
                }};
                GlobalNotifier.displayListPicker(context, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add_route_checkpoint), options, new MapCallback() {
                    @Override
                    public void onComplete(String errorString, final Map resultMap) {
                        // Any result other than NoErr, such as the picker being dismissed, leaves
                        // the map and booking unchanged.
                        if (errorString.equals(SQError.NoErr)) {
                            GPSManager.getAddress(point, new StringCallback() {
                                @Override
                                public void onComplete(String address) {
                                    // "MapKeyIndex" holds the position of the chosen entry in
                                    // options, which is mapped back to its label and compared with
                                    // the three localized strings.
                                    Integer index = (Integer) resultMap.get("MapKeyIndex");
                                    String selectedOption = options.get(index);
                                    RouteCheckpoint checkpoint = new RouteCheckpoint();
                                    checkpoint.address  = address;
                                    checkpoint.lat = "" + point.latitude;
                                    checkpoint.lng = "" + point.longitude;
                                    if (selectedOption.equals(pickup)) {
                                        checkpoint.type = RouteCheckpoint.RouteCheckpointTypePickup;
                                    }
                                    else
                                    if (selectedOption.equals(dropoff)) {
                                        checkpoint.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
                                    }
                                    else
                                    if (selectedOption.equals(via)) {
                                        checkpoint.type = RouteCheckpoint.RouteCheckpointTypeVia;
                                        // A new via takes the count of via markers already drawn
                                        // as its index; with vias 0 and 1 shown it gets 2, so
                                        // addMarker does not replace either of them.
                                        checkpoint.index = getMarkersForCheckpointType("Via").size();
                                    }
                                    addMarker(new MapCheckpoint(checkpoint));
                                    // Posted with data source 1; onEvent(BookingDataHolder)
                                    // ignores source 1, so the pin added just above is not added a
                                    // second time when the event comes back here.
                                    EventBusManager.postNewBookingData(checkpoint, checkpoint.getEventDataType(), 1);
                                }
                            });
                        }
                    }
                });
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Only markers with a recorded checkpoint of type Pickup, Dropoff or Via report a
                // drag; the checkpoint's type and index tell the receiver which route point moved.
                MapCheckpoint mapCheckpoint = mapCheckpoints.get(marker.getId());
                if (mapCheckpoint != null) {
                    if (!mapCheckpoint.type.equals("Invalid")) {
                        if (mapCheckpoint.type.equals("Pickup") || mapCheckpoint.type.equals("Dropoff") || mapCheckpoint.type.equals("Via")) {
                            onRoutePinDragged(marker.getPosition(), mapCheckpoint.type, mapCheckpoint.index);
                        }
                    }
                }
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Driver markers carry id_driver_to_car, and a profile is shown only while that
                // driver is tracked; returning false keeps the map's default click behaviour.
                MapCheckpoint checkpoint = mapCheckpoints.get(marker.getId());
                if (checkpoint.id_driver_to_car != null) {
                    if (TrackingManager.getInstance().isTracked(checkpoint.id_driver_to_car)) {
                        displayTrackedDriverProfile(checkpoint.id_driver_to_car);
                    }
                }
                return false;
            }
        });

        // First fill of driver pins; a null result leaves the map without them until a
        // nearby-drivers broadcast or a tracking change arrives.
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>) object);
                }
            }
        });
        setNotificationListeners();
    }

    //###########################################################
    //##################### NOTIFICATIONS #######################
    //###########################################################

    private BroadcastReceiver logoutReceiver;
    /**
     * Receivers are kept in fields so cleanUp can unregister the same instances that were
     * registered.
     */
    private BroadcastReceiver startedPostingReceiver;
    private BroadcastReceiver finishedPostingReceiver;
    private BroadcastReceiver startedPriceRequest;
    private BroadcastReceiver nearbyDriversReceiver;
    private BroadcastReceiver nearbyDriverAvailable;
    private BroadcastReceiver trackingStarted;
    private BroadcastReceiver trackingStopped;
    private BroadcastReceiver viewRoute;

    /**
     * Registers this object with EventBus, which delivers the onEvent overloads by parameter type,
     * and one broadcast receiver per NotificationCenter name.
     */
    public void setNotificationListeners() {

        EventBus.getDefault().register(this);

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanUp();
            }
        };
        // While a booking is being posted, dragging is switched off for every listed marker; the
        // finished-posting receiver switches it back on for all of them.
        startedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Marker marker : mapMarkers) {
                    marker.setDraggable(false);
                }
            }
        };
        finishedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Marker marker : mapMarkers) {
                    marker.setDraggable(true);
                }
            }
        };
        // A new price request removes the drawn route line; the next ServerDistance event draws
        // the replacement.
        startedPriceRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (currentRoute != null) {
                    currentRoute.remove();
                }
            }
        };
        nearbyDriversReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayNearbyDrivers(AccountManager.getInstance().nearbyDrivers);
            }
        };
        nearbyDriverAvailable = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing or unparsable "message" extra is swallowed and passed on as a null
                // notification.
                JSONObject notification = null;
                if (intent.getStringExtra("message") != null) {
                    try {
                        String extra = intent.getStringExtra("message");
                        notification = new JSONObject(extra);
                    }
                    catch (Exception ignored) {}
                }
                displayNearestDriver(notification);
            }
        };
        trackingStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startTracking();
            }
        };
        trackingStopped = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopTracking();
            }
        };
        viewRoute = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                zoomToAnnotations();
            }
        };
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
        NotificationCenter.registerReceiver(startedPostingReceiver, NotificationCenter.CSBookingManagerPostingStarted);
        NotificationCenter.registerReceiver(finishedPostingReceiver, NotificationCenter.CSBookingManagerPostingFinished);
        NotificationCenter.registerReceiver(startedPriceRequest, NotificationCenter.CSBookingManagerStartedPriceRequest);
        NotificationCenter.registerReceiver(nearbyDriversReceiver, NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
        NotificationCenter.registerReceiver(nearbyDriverAvailable, NotificationCenter.CSAccountManagerNearestDriver);
        NotificationCenter.registerReceiver(trackingStarted, NotificationCenter.CSTrackingManagerRequestedTrackingStart);
        NotificationCenter.registerReceiver(trackingStopped, NotificationCenter.CSTrackingManagerRequestedTrackingStop);
        NotificationCenter.registerReceiver(viewRoute, NotificationCenter.CSBookingFormViewRoute);
    }

    /**
     * Drops the view and map, forgets all markers and checkpoints, and unregisters from EventBus
     * and from each broadcast registered in setNotificationListeners.
     */
    private void cleanUp() {
        mapView = null;
        map = null;
        mapMarkers.clear();
        mapCheckpoints.clear();
        currentRoute = null;
        EventBus.getDefault().unregister(this);
        NotificationCenter.unregisterReceiver(logoutReceiver);
        NotificationCenter.unregisterReceiver(startedPostingReceiver);
        NotificationCenter.unregisterReceiver(finishedPostingReceiver);
        NotificationCenter.unregisterReceiver(startedPriceRequest);
        NotificationCenter.unregisterReceiver(nearbyDriversReceiver);
        NotificationCenter.unregisterReceiver(nearbyDriverAvailable);
        NotificationCenter.unregisterReceiver(trackingStarted);
        NotificationCenter.unregisterReceiver(trackingStopped);
        NotificationCenter.unregisterReceiver(viewRoute);
    }

    //###########################################################
    //####################### SET BOOKING ########################
    //###########################################################

    public void resetMap() {
        // Removes every listed marker and the route line from the map; entries left in
        // mapCheckpoints are never matched again because every lookup walks mapMarkers first.
        for (Marker someMarker : mapMarkers) {
            someMarker.remove();
        }
        if (currentRoute != null) {
            currentRoute.remove();
            currentRoute = null;
        }
        mapMarkers.clear();;
    }

    /**
     * Events from data source 1 come from this map's own long press and are ignored; dataType 2
     * with null data means the dropoff was cleared, so its pin is removed.
     */
    public void onEvent(BookingDataHolder event) {
        if (event.dataSource != 1) {
            if (event.dataType == 2 && event.data == null) {
                removeDropoffAddress();
            }
            else {
                setBookingDataFromNotification(event);
            }
        }
    }

    /**
     * Replaces the route line with a red polyline six pixels wide through the event's points;
     * coordinates arrive as strings and are parsed with Double.parseDouble.
     */
    public void onEvent(ServerDistance event) {
        if (currentRoute != null) {
            currentRoute.remove();
        }
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (SimpleCoord someCoord : event.routePoints)
        {
            points.add(new LatLng(Double.parseDouble(someCoord.lat), Double.parseDouble(someCoord.lng)));
        }
        currentRoute = map.addPolyline(new PolylineOptions().addAll(points).width(6).color(Color.RED).visible(true));
    }

    /**
     * A via list from any other source replaces every via pin at once through
     * restructurateViaAddresses.
     */
    public void onEvent(BookingDataViaStructure event) {
        if(event.dataSource != 1) {
            restructurateViaAddresses((ArrayList<RouteCheckpoint>) event.data);
        }
    }

    /**
     * Removes only route pins, leaving driver pins, then adds pickup, the journey waypoints and
     * the dropoff; each route addMarker refits the camera in turn.
     */
    public void displayBooking(Booking_Obj bookingObj) {

        // iterate over a copy since removeMarker modifies mapMarkers
        for (Marker marker : new ArrayList<Marker>(mapMarkers)) {
            MapCheckpoint mapCheckpoint = mapCheckpoints.get(marker.getId());
            if (mapCheckpoint != null) {
                if (mapCheckpoint.type.equals("Pickup") || mapCheckpoint.type.equals("Dropoff") || mapCheckpoint.type.equals("Via")) {
                    removeMarker(marker);
                }
            }
        }

        RouteCheckpoint routeCheckpoint = new RouteCheckpoint();
        routeCheckpoint.type = RouteCheckpoint.RouteCheckpointTypePickup;
        routeCheckpoint.lat = bookingObj.Booking.pickup_lat;
        routeCheckpoint.lng = bookingObj.Booking.pickup_lng;
        routeCheckpoint.address = bookingObj.Booking.pickup_address;
        addMarker(new MapCheckpoint(routeCheckpoint));


        if(bookingObj.JourneyWaypoint != null){
            for (RouteCheckpoint viaCheckpoint : bookingObj.JourneyWaypoint) {
                addMarker(new MapCheckpoint(viaCheckpoint));
            }
        }

        // The dropoff pin is skipped when either coordinate is null or the string "0", as for a
        // booking without a destination.
        if(bookingObj.Booking.dropoff_lat != null && bookingObj.Booking.dropoff_lng != null && !bookingObj.Booking.dropoff_lat.equals("0") && !bookingObj.Booking.dropoff_lng.equals("0")){
            RouteCheckpoint dropoffCheckpoint = new RouteCheckpoint();
            dropoffCheckpoint.lat = bookingObj.Booking.dropoff_lat;
            dropoffCheckpoint.lng = bookingObj.Booking.dropoff_lng;
            dropoffCheckpoint.address = bookingObj.Booking.dropoff_address;
            dropoffCheckpoint.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
            addMarker(new MapCheckpoint(dropoffCheckpoint));
        }
    }

    /**
     * Refits the camera even when no dropoff pin existed, so the view covers the remaining route
     * pins.
     */
    private void removeDropoffAddress() {
        Marker dropoffMarker = getMarkerForCheckpointType("Dropoff");
        if (dropoffMarker != null) {
            removeMarker(dropoffMarker);
        }
        zoomToAnnotations();
    }

    /**
     * Drops all via pins, then re-adds only points whose latitude and longitude are both non-zero;
     * a point with either coordinate exactly 0 is skipped.
     */
    private void restructurateViaAddresses(ArrayList<RouteCheckpoint> viaAddresses) {
        ArrayList<Marker> viaMarkers = getMarkersForCheckpointType("Via");
        for (Marker marker : viaMarkers) {
            removeMarker(marker);
        }
        for (RouteCheckpoint routeCheckpoint : viaAddresses) {
            if (routeCheckpoint.getGeoPoint().latitude != 0  && routeCheckpoint.getGeoPoint().longitude != 0) {
                addMarker(new MapCheckpoint(routeCheckpoint));
            }
        }
    }

    /**
     * Events from data source 2 are skipped; only data types 0, 1 and 2 are treated as a single
     * RouteCheckpoint, and any other type leaves the map unchanged.
     */
    private void setBookingDataFromNotification(BookingDataHolder notification) {
        if (notification.dataSource != 2) {
            if (notification.dataType == 0 || notification.dataType == 1 || notification.dataType == 2) {
                RouteCheckpoint checkpoint = (RouteCheckpoint)notification.data;
                addMarker(new MapCheckpoint(checkpoint));
            }
        }
    }

    private void displayNearestDriver(JSONObject notification) {
    }

    /**
     * Removes every green and red driver pin and redraws from the given list; while tracking, only
     * drivers TrackingManager reports as tracked are drawn.
     */
    private void displayNearbyDrivers(ArrayList<DriverToCar> drivers) {

        ArrayList<Marker> availableDriversMarkers = getMarkersForCheckpointType("Driver_Green");
        ArrayList<Marker> unavailableDriversMarkers = getMarkersForCheckpointType("Driver_Red");

        ArrayList<Marker> markers = new ArrayList<>();
        markers.addAll(availableDriversMarkers);
        markers.addAll(unavailableDriversMarkers);

        if (markers != null) {
            for (Marker marker : markers) {
                removeMarker(marker);
            }
        }

        if (drivers != null) {

            ArrayList<DriverToCar> driversToDisplay = new ArrayList<>();

            if (drivers != null && TrackingManager.getInstance().isTracking) {
                for (DriverToCar driverToCar : drivers) {
                    if (TrackingManager.getInstance().isTracked(driverToCar.id_driver_to_car)) {
                        driversToDisplay.add(driverToCar);
                    }
                }
            } else {
                driversToDisplay = drivers;
            }

            // Drivers with a null or empty coordinate are left out before any parsing is tried.
            for (DriverToCar driverToCar : driversToDisplay) {
                if (driverToCar.lat != null && !driverToCar.lat.equals("") && driverToCar.lng != null && !driverToCar.lng.equals("")) {
                    MapCheckpoint checkpoint = null;
                    try {
                        checkpoint = new MapCheckpoint();
                        checkpoint.coordinate = new GeoPoint(Double.parseDouble(driverToCar.lat), Double.parseDouble(driverToCar.lng));
                        checkpoint.id_driver_to_car = driverToCar.id_driver_to_car;
                        // The index is the driver's position in the displayed list, e.g. [A, B]
                        // gives 0 and 1, so addMarker's replace-by-type-and-index does not drop
                        // one driver for another.
                        checkpoint.index = driversToDisplay.indexOf(driverToCar);
                        // Availability "1" gives a green pin and anything else a red one; a bad
                        // coordinate or a null availability throws inside the try and that driver
                        // is skipped.
                        if (driverToCar.available.equals("1")) {
                            checkpoint.type = "Driver_Green";
                        } else {
                            checkpoint.type = "Driver_Red";
                        }
                    }
                    catch (Exception ignored) {
                        checkpoint = null;
                    }
                    if (checkpoint != null) {
                        addMarker(checkpoint);
                    }
                }
            }
        }
    }

    /**
     * Replaces a marker already drawn with the same type and index, draws the new one, and records
     * it in both collections; a negative index replaces the first marker of that type.
     */
    private void addMarker(MapCheckpoint checkpoint) {
        Marker existingMarker = getMarkerForCheckpointType(checkpoint.type, checkpoint.index);
        if (existingMarker != null) {
            removeMarker(existingMarker);
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(checkpoint.coordinate.latitude, checkpoint.coordinate.longitude))
                .title(checkpoint.getTitle())
                .icon(BitmapDescriptorFactory.fromBitmap(checkpoint.getIconBitmap(context)));

        // Pickup and dropoff pins can always be dragged, via pins only while no booking is being
        // tracked, and driver pins never.
        if (checkpoint.type.equals("Dropoff") || checkpoint.type.equals("Pickup") || (checkpoint.type.equals("Via") && !TrackingManager.getInstance().isTracking)) {
            markerOptions = markerOptions.draggable(true);
        }
        else {
            markerOptions = markerOptions.draggable(false);
        }
        Marker mapMarker = map.addMarker(markerOptions);
        mapMarkers.add(mapMarker);
        mapCheckpoints.put(mapMarker.getId(), checkpoint);

        // Only route pins refit the camera, so driver updates never move the view.
        if (checkpoint.type.equals("Pickup") || checkpoint.type.equals("Via") || checkpoint.type.equals("Dropoff")) {
            zoomToAnnotations();
        }
    }

    /**
     * Removes the marker from the map and from both collections so lookups stay in step.
     */
    private void removeMarker(Marker marker) {
        mapCheckpoints.remove(marker.getId());
        marker.remove();
        mapMarkers.remove(marker);
    }

    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType) {
        return getMarkersForCheckpointType(checkpointType, -1);
    }

    /**
     * A negative index matches every marker of the type; ("Via", -1) returns all via markers,
     * while ("Via", 2) returns only the one with index 2. Markers with no checkpoint are skipped.
     */
    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType, int index) {
        ArrayList<Marker> results = new ArrayList<Marker>();
        for (Marker marker : mapMarkers) {
            MapCheckpoint mapCheckpoint = mapCheckpoints.get(marker.getId());
            if (mapCheckpoint != null) {
                if (mapCheckpoint.type.equals(checkpointType) && (index < 0 || (index >= 0 && mapCheckpoint.index == index))) {
                    results.add(marker);
                }
            }
        }
        return results;
    }

    private Marker getMarkerForCheckpointType(String checkpointType) {
        return getMarkerForCheckpointType(checkpointType, -1);
    }

    /**
     * Returns the first match in mapMarkers order, or null when none matches.
     */
    private Marker getMarkerForCheckpointType(String checkpointType, int index) {
        Marker result = null;
        ArrayList<Marker> results = getMarkersForCheckpointType(checkpointType, index);
        if (results != null && results.size() > 0) {
            result = results.get(0);
        }
        return result;
    }


    /**
     * Clears the map, shows the first tracked booking if there is one, and refetches drivers,
     * which displayNearbyDrivers then filters to tracked drivers only.
     */
    private void startTracking() {
        resetMap();
        if (TrackingManager.getInstance().trackedBookings.size() > 0) {
            displayBooking(TrackingManager.getInstance().trackedBookings.get(0));
        }
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>) object);
                }
            }
        });
    }

    /**
     * Clears the map and refetches drivers; no booking pins are redrawn here.
     */
    private void stopTracking() {
        resetMap();
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>) object);
                }
            }
        });
    }

    public void setAutoZoom(boolean flag) {
        autoZoomEnabled = flag;
    }

    /**
     * Flips the flag and shows a localized message saying whether auto-zoom is now on or off.
     */
    public void toggleAutoZoom() {
        if (autoZoomEnabled) {
            autoZoomEnabled = false;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_disabled));
        }
        else {
            autoZoomEnabled = true;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_enabled));
        }
    }
    /**
     * Finds the drawn marker with the checkpoint's type and index and zooms to it; with no match,
     * nothing moves.
     */
    public void zoomAtAnnotation(MapCheckpoint checkpoint) {
        Marker marker = getMarkerForCheckpointType(checkpoint.type, checkpoint.index);
        if (marker != null) {
            zoomMapToCoord(marker.getPosition().latitude, marker.getPosition().longitude);
        }
    }

    /**
     * Centers on the coordinate at zoom level 17 with an animated camera move.
     */
    public void zoomMapToCoord(double lat, double lng) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17);
        map.animateCamera(cu);
    }

    public void zoomToUserLocation() {
    }

    public void zoomToAnnotations() {
        zoomToAnnotations(false);
    }

    /**
     * Fits the camera to the route pins only. With none, nothing moves; with one, it centers at
     * zoom 17; with pickup and dropoff, it builds bounds holding both. The forced flag overrides a
     * disabled auto-zoom.
     */
    public void zoomToAnnotations(boolean forced) {
        ArrayList<Marker> mapMarkersRoute = new ArrayList<Marker>();

        for (Marker marker : mapMarkers) {
            String type = "";
            if(mapCheckpoints.get(marker.getId()) != null){
                type = mapCheckpoints.get(marker.getId()).type;
            }
            if (type.equals("Pickup") || type.equals("Dropoff") || type.equals("Via")) {
                mapMarkersRoute.add(marker);
            }
        }
        if (mapMarkersRoute != null && mapMarkersRoute.size() != 0) {
            boolean shouldZoom = true;
            if (forced || autoZoomEnabled) {
                shouldZoom = true;
            }
            else {
                shouldZoom = false;
            }
            if (shouldZoom) {
                // newLatLngBounds takes its padding in pixels, so 45 dp is converted for the
                // screen density first.
                int padding = Utilities.getPixelsFromDP(45);
                CameraUpdate cu;
                if (mapMarkersRoute.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : mapMarkersRoute) {
                        builder.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                }
                else {
                    cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mapMarkersRoute.get(0).getPosition().latitude, mapMarkersRoute.get(0).getPosition().longitude), 17);
                }
                map.animateCamera(cu);
            }
        }
    }



}
