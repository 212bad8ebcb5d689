/*
 * Shows a booking's route and nearby drivers on a Leaflet map page loaded into a WebView. The
 * pickup, dropoff and via checkpoints and the driver list are kept as fields, and drawMarkers
 * clears the page's markers and redraws them all from those fields whenever one of them changes.
 * Updates arrive three ways: EventBus onEvent calls for booking edits and route results,
 * NotificationCenter broadcasts for logout, price requests, drivers, tracking and route viewing,
 * and calls from the page's JavaScript through the "app" bridge for drags and driver taps. While
 * TrackingManager reports tracking, booking edits and pin drags are ignored, and the map shows the
 * tracked booking and only tracked drivers. Logout runs cleanUp, which drops the map references
 * and unregisters every listener set up by the constructor.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.BookingDataViaStructure;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LeafletWrapper;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;

import org.json.JSONObject;

public class MapManagerLeaflet extends MapManager {

    private Context                     context;
    private WebView                     webView;
    /**
     * Issues the JavaScript calls that draw on the page; cleanUp sets it to null, and drawMarkers
     * checks for that before drawing.
     */
    private LeafletWrapper              leafletMap;
    private ProgressDialog              progressDialog;

    /**
     * The lat and lng strings of these checkpoints are parsed with Double.parseDouble at draw
     * time, so they must hold numeric text whenever drawMarkers runs.
     */
    private RouteCheckpoint             pickupAddress;
    private RouteCheckpoint             dropoffAddress;
    private ArrayList<RouteCheckpoint>  viaAddresses;
    /**
     * While tracking, holds only the tracked drivers; otherwise it is the list exactly as
     * received, and null means no driver markers.
     */
    private ArrayList<DriverToCar>      driversToDisplay;

    /**
     * Gates only zoomMapToCoord; setupMap and zoomToAnnotations zoom whatever its value.
     */
    private boolean                     autoZoomEnabled = true;

    private static final String         separator = "@";

    /**
     * Kept as fields so cleanUp can unregister the same receiver instances that
     * setNotificationListeners registered.
     */
    private BroadcastReceiver           logoutReceiver;
    private BroadcastReceiver           startedPostingReceiver;
    private BroadcastReceiver           finishedPostingReceiver;
    private BroadcastReceiver           startedPriceRequest;
    private BroadcastReceiver           nearbyDriversReceiver;
    private BroadcastReceiver           trackingStarted;
    private BroadcastReceiver           trackingStopped;
    private BroadcastReceiver           viewRoute;
    private BroadcastReceiver           nearbyDriverAvailable;

    /**
     * Page log messages go both to the Android log and to the user as an info message.
     */
    @JavascriptInterface
    public void logMessage(String message) {
        android.util.Log.w("LeafletLog", message);
        GlobalNotifier.displayInfoMessage(message);
    }

    /**
     * Drag start and end are only forwarded as notifications, so other components can react to the
     * user moving the map.
     */
    @JavascriptInterface
    public void mapDragStarted() {
        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionStarted);
    }

    @JavascriptInterface
    public void mapDragEnded() {
        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionEnded);
    }

    /**
     * Called by the page when a pin is dropped. Nothing changes while a booking is tracked. An
     * unknown type or an unparseable coordinate is ignored. A call on the WebView's bridge thread
     * is handed to the main thread, where the redraws read the same fields.
     */
    @JavascriptInterface
    public void mapPinDragged(final String lat, final String lng, final int type, final int index) {

        // The re-posted Runnable calls this same method on the main thread, where this check
        // passes and the body runs with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mapPinDragged(lat, lng, type, index);
                }
            });
            return;
        }

        if (TrackingManager.getInstance().isTracking) {
            return;
        }

        String trueType = null;

        // pin types sent by the map page: 1 pickup, 2 dropoff, 3 via
        if (type == LeafletWrapper.PICKUP_ICON) {
            trueType = "Pickup";
        }
        else if (type == LeafletWrapper.DROPOFF_ICON) {
            trueType = "Dropoff";
        }
        else if (type == LeafletWrapper.VIA_ICON) {
            trueType = "Via";
        }

        if (trueType != null) {

            LatLng position = null;

            // A coordinate that fails to parse leaves position null, so the drag is dropped
            // without changing any field.
            try {
                position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }
            catch (Exception e) {
            }

            if (position != null) {

                RouteCheckpoint checkpoint = new RouteCheckpoint();
                // The parsed doubles are stored back as strings because drawMarkers parses lat and
                // lng again; the address is left blank.
                checkpoint.lat = "" + position.latitude;
                checkpoint.lng = "" + position.longitude;
                checkpoint.coords = new Location("");
                checkpoint.coords.setLatitude(position.latitude);
                checkpoint.coords.setLongitude(position.longitude);
                checkpoint.address = "";
                checkpoint.index = index;

                if (trueType.equals("Pickup")) {
                    pickupAddress = checkpoint;
                }
                else if (trueType.equals("Dropoff")) {
                    dropoffAddress = checkpoint;
                }
                else if (trueType.equals("Via")) {

                    // The loop scans the whole list and keeps the last via with the dragged index.
                    // That via is removed and the new one appended, so the order changes: with
                    // indexes [1,2,3], dragging index 1 leaves [2,3,1].
                    RouteCheckpoint toReplace = null;

                    for (RouteCheckpoint routeCheckpoint : viaAddresses) {
                        if (routeCheckpoint.index == checkpoint.index) {
                            toReplace = routeCheckpoint;
                        }
                    }

                    if (toReplace != null) {
                        viaAddresses.remove(toReplace);
                    }

                    viaAddresses.add(checkpoint);
                }

                // Passes the parsed position, the pin's type name and its index on to the
                // MapManager method.
                onRoutePinDragged(position, trueType, index);
            }
        }
    }

    @JavascriptInterface
    public void mapLongPress() {
        Log.i("MapManager", "LongPress");
    }

    /**
     * The callback is the name of a JavaScript function that receives the driver's profile as
     * JSON. A tracked driver opens the profile screen instead, and the callback is not called. A
     * driver missing from driversToDisplay gets no answer at all.
     */
    @JavascriptInterface
    public void getDriverDetails(final String id_driver_to_car, final String callback) {

        if (id_driver_to_car == null || callback == null) {
            return;
        }

        if (TrackingManager.getInstance().isTracked(id_driver_to_car)) {
            displayTrackedDriverProfile(id_driver_to_car);
            return;
        }

        DriverToCar driverToCar = null;

        for (DriverToCar someDriverToCar : this.driversToDisplay) {
            if (someDriverToCar.id_driver_to_car.equals(id_driver_to_car)) {
                driverToCar = someDriverToCar;
                break;
            }
        }

        if (driverToCar != null) {

            TrackingManager.getInstance().getDriverProfile(driverToCar.id_driver_to_car, new ObjectCallback() {

                @Override
                public void onComplete(Object object, String error) {

                    // Starts as an empty JSON object "{}", so when the profile request reports an
                    // error the page still gets parseable JSON.
                    String driverJsonString = new JSONObject().toString();

                    if (error.equals(SQError.NoErr)) {
                        driverJsonString = new Gson().toJson(object).toString();
                    }

                    leafletMap.callJavaScriptFunction(callback, driverJsonString);
                }
            });
        }
    }

    /**
     * Registering with EventBus makes the onEvent overloads below receive events, and each
     * receiver is bound to one notification name at the end. The constructor runs this once, after
     * the WebView is added.
     */
    public void setNotificationListeners() {

        EventBus.getDefault().register(this);

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                cleanUp();
            }
        };

        startedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
            }
        };

        finishedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
            }
        };

        // Clears the drawn route when a new price is requested, so the next ServerDistance event
        // replaces it.
        startedPriceRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                removeCurrentRoute();
            }
        };

        nearbyDriversReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                displayNearbyDrivers(AccountManager.getInstance().nearbyDrivers);
            }
        };


        // The "message" extra is parsed as JSON. If it is missing or invalid, null is passed on,
        // and displayNearestDriver treats that as no nearest driver and resets the pickup popup.
        nearbyDriverAvailable = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                JSONObject notificationDict = null;

                if (intent.getStringExtra("message") != null) {
                    try {
                        String notification = intent.getStringExtra("message");
                        notificationDict = new JSONObject(notification);
                    } catch (Exception e) {
                    }
                }

                displayNearestDriver(notificationDict);
            }
        };

        trackingStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                startTracking();
            }
        };

        trackingStopped = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                stopTracking();
            }
        };

        viewRoute = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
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
     * JavaScript is enabled and this object is added as "app" before loadUrl, so the page can call
     * back as soon as it runs. The nearby drivers are then requested, and their reply redraws the
     * markers when it arrives.
     */
    public MapManagerLeaflet(Context context, RelativeLayout mainView) {

        this.context = context;
        webView = new WebView(AppSettings.getDefaultContext());
        webView.setScrollContainer(false);

        // setupMap waits for onPageFinished because zooming and marker calls need the page's
        // script to be loaded.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                setupMap();
            }
        });

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(this, "app");

        leafletMap = new LeafletWrapper(webView);
        webView.loadUrl("file:///android_asset/leaflet-mobile.html");

        progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalized(R.string.loading));

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainView.addView(webView, webViewParams);

        // A null result leaves the current driver markers unchanged.
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String error) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>)object);
                }
            }
        });

        setNotificationListeners();
    }

    /**
     * Centers on the last known device location if there is one, then draws whatever checkpoints
     * and drivers are already held.
     */
    private void setupMap() {

        if (GPSManager.lastKnownDeviceLocation != null) {
            leafletMap.zoomToPosition(GPSManager.lastKnownDeviceLocation.getLatitude(), GPSManager.lastKnownDeviceLocation.getLongitude());
        }

        drawMarkers();
    }

    /**
     * Nulls the map references first, so drawMarkers calls that still arrive do nothing, then
     * detaches from EventBus and from every receiver registered in setNotificationListeners.
     */
    private void cleanUp() {

        leafletMap = null;
        webView = null;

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

    /**
     * Clears only what is drawn; the checkpoint and driver fields stay, and the next drawMarkers
     * draws them again.
     */
    public void resetMap() {

        leafletMap.removeMarkers();
        leafletMap.removePolygons();
        leafletMap.removePolylines();
    }

    /**
     * Events with dataSource 1 are ignored here, and setBookingDataFromNotification also ignores
     * source 2. A dropoff event (type 2) with null data removes the dropoff; any other event
     * updates the checkpoints.
     */
    public void onEvent(BookingDataHolder _eventObject) {
        if (_eventObject.dataSource != 1) {
            if (_eventObject.dataType == 2 && _eventObject.data == null) {
                removeDropoffAddress();
            }
            else {
                setBookingDataFromNotification(_eventObject);
            }
        }
    }

    /**
     * The old route is always removed first. A new one is drawn in red only with fewer than 600
     * points: 599 points are drawn, while 600 leave the map with no route.
     */
    public void onEvent(ServerDistance _eventObject) {

        removeCurrentRoute();

        if (_eventObject.routePoints.size() < 600) {
            leafletMap.addPolylines(_eventObject.routePoints, "#ff0000");
        }
    }

    /**
     * Replaces the whole via list with the event's list reference; events with dataSource 1 are
     * skipped.
     */
    public void onEvent(BookingDataViaStructure _eventObject) {

        if (_eventObject.dataSource != 1) {
            restructurateViaAddresses((ArrayList<RouteCheckpoint>)_eventObject.data);
        }
    }

    /**
     * After the dropoff is removed and the markers redrawn, the view recenters on the pickup if
     * one is set and auto zoom is on.
     */
    private void removeDropoffAddress() {

        if (TrackingManager.getInstance().isTracking) {
            return;
        }

        dropoffAddress = null;
        drawMarkers();

        if (pickupAddress != null) {
            zoomMapToCoord(Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng));
        }
    }

    private void removeCurrentRoute() {
        leafletMap.removePolylines();
    }

    /**
     * Later via drags and edits change this same list, since the reference is stored as given.
     */
    private void restructurateViaAddresses(ArrayList<RouteCheckpoint> _viaAddresses) {

        if (TrackingManager.getInstance().isTracking) {
            return;
        }

        viaAddresses = _viaAddresses;
        drawMarkers();
    }

    /**
     * The map centers on each changed checkpoint, subject to auto zoom. A via is matched by index
     * and replaced in place, so its position in the list is kept, unlike a dragged via, which
     * moves to the end. A via is applied only when a via list already exists. Any other dataType
     * only triggers a redraw.
     */
    private void setBookingDataFromNotification(BookingDataHolder notification) {

        if (TrackingManager.getInstance().isTracking || notification.dataSource == 2) {
            return;
        }

        // data types: 0 pickup, 1 via, 2 dropoff
        if (notification.dataType == 0) {
            pickupAddress = (RouteCheckpoint)notification.data;
            zoomMapToCoord(Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng));
        }
        else if (notification.dataType == 2) {
            dropoffAddress = (RouteCheckpoint)notification.data;
            zoomMapToCoord(Double.parseDouble(dropoffAddress.lat), Double.parseDouble(dropoffAddress.lng));
        }
        else if (notification.dataType == 1) {
            if (viaAddresses != null) {

                RouteCheckpoint newVia = (RouteCheckpoint)notification.data;
                RouteCheckpoint toReplace = null;

                for (RouteCheckpoint viaAddress : viaAddresses) {
                    if (viaAddress.index == newVia.index) {
                        toReplace = viaAddress;
                    }
                }

                if (toReplace != null) {
                    viaAddresses.set(viaAddresses.indexOf(toReplace), newVia);
                }
                else {
                    viaAddresses.add(newVia);
                }

                zoomMapToCoord(Double.parseDouble(newVia.lat), Double.parseDouble(newVia.lng));
            }
        }

        drawMarkers();
    }

    /**
     * Fills the checkpoints from a tracked booking. The booking's waypoint list becomes the via
     * list. A dropoff is set only when both coordinates are present and neither is "0"; otherwise
     * dropoffAddress keeps its earlier value.
     */
    private void displayBooking(Booking_Obj bookingObj) {

        pickupAddress = new RouteCheckpoint();
        pickupAddress.lat = bookingObj.Booking.pickup_lat;
        pickupAddress.lng = bookingObj.Booking.pickup_lng;
        pickupAddress.address = bookingObj.Booking.pickup_address;
        pickupAddress.type = RouteCheckpoint.RouteCheckpointTypePickup;

        viaAddresses = bookingObj.JourneyWaypoint;

        if (bookingObj.Booking.dropoff_lat != null && bookingObj.Booking.dropoff_lng != null && !bookingObj.Booking.dropoff_lat.equals("0") && !bookingObj.Booking.dropoff_lng.equals("0")) {
            dropoffAddress = new RouteCheckpoint();
            dropoffAddress.lat = bookingObj.Booking.dropoff_lat;
            dropoffAddress.lng = bookingObj.Booking.dropoff_lng;
            dropoffAddress.address = bookingObj.Booking.dropoff_address;
            dropoffAddress.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
        }

        drawMarkers();
    }

    /**
     * The distance string is turned into minutes by Utilities.getMinutesFromDistance. The popup
     * then reads the localized "pickup can be done in", the number, then "minutes". Without a
     * pickup the text is discarded, but the markers are still redrawn.
     */
    private void displayNearestDriver(JSONObject notification) {

        if (notification != null) {

            JSONObject driverDict = notification.optJSONObject("driver");
            String distance = notification.optString("distance", "");

            if (driverDict == null || distance.equals("")) {
                return;
            }

            long time = Utilities.getMinutesFromDistance(Double.parseDouble(distance));
            String driverEtaString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_can_be_done_in) + " " + time + " " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.minutes);

            if (pickupAddress != null) {
                pickupAddress.annotationPopupMessage = driverEtaString;
            }

            drawMarkers();
        }
        else if (pickupAddress != null && pickupAddress.annotationPopupMessage != null) {
            pickupAddress.annotationPopupMessage = LocalizationManager.getLocalizedStringCapitalized(R.string.pickup);
            drawMarkers();
        }
    }

    /**
     * While tracking, only drivers that TrackingManager reports as tracked are kept in a new list.
     * Otherwise the given list, even null, is stored as it is. Either way the markers are redrawn.
     */
    private void displayNearbyDrivers(ArrayList<DriverToCar> drivers) {

        if (drivers != null && TrackingManager.getInstance().isTracking) {

            driversToDisplay = new ArrayList<DriverToCar>();

            for (DriverToCar driverToCar : drivers) {
                if (TrackingManager.getInstance().isTracked(driverToCar.id_driver_to_car)) {
                    driversToDisplay.add(driverToCar);
                }
            }
        }
        else {
            driversToDisplay = drivers;
        }

        drawMarkers();
    }

    /**
     * Each call removes every marker and adds them back from the fields, so callers only change
     * fields and then call this. Pickup and dropoff pass index 0, while vias pass their own index,
     * which the page returns in mapPinDragged.
     */
    private void drawMarkers() {

        if (leafletMap != null) {

            leafletMap.removeMarkers();

            if (pickupAddress != null) {
                // Uses the pickup's popup message when one is set, such as a driver ETA, and
                // otherwise the plain pickup label.
                leafletMap.addMarker(Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng), LeafletWrapper.PICKUP_ICON, 0,
                                     (pickupAddress.annotationPopupMessage == null) ? LocalizationManager.getLocalizedStringCapitalized(R.string.pickup) : pickupAddress.annotationPopupMessage);
            }

            if (dropoffAddress != null) {
                leafletMap.addMarker(Double.parseDouble(dropoffAddress.lat), Double.parseDouble(dropoffAddress.lng), LeafletWrapper.DROPOFF_ICON, 0,
                                     LocalizationManager.getLocalizedStringCapitalized(R.string.dropoff));
            }

            if (viaAddresses != null) {

                for (RouteCheckpoint viaAddress : viaAddresses) {

                    // Skips a via whose geo point has latitude 0 or longitude 0, so such entries
                    // are not drawn.
                    if (viaAddress.getGeoPoint().latitude == 0 || viaAddress.getGeoPoint().longitude == 0) {
                        continue;
                    }

                    leafletMap.addMarker(Double.parseDouble(viaAddress.lat), Double.parseDouble(viaAddress.lng), LeafletWrapper.VIA_ICON, viaAddress.index, LocalizationManager.getLocalizedStringCapitalized(R.string.via));
                }
            }

            if (driversToDisplay != null) {

                for (DriverToCar driverToCar : driversToDisplay) {

                    // Drivers without both coordinates get no marker, since their lat and lng
                    // could not be parsed.
                    if (driverToCar.lat == null || driverToCar.lat.equals("") || driverToCar.lng == null || driverToCar.lng.equals("")) {
                        continue;
                    }

                    // 4 marks an available driver, 5 one that is offline, busy or inactive
                    int markerType = LeafletWrapper.DRIVER_ICON;

                    // A single "0" among online, available and status is enough for the red icon;
                    // these three fields must be non-null, since equals is called on them.
                    if (driverToCar.online.equals("0") || driverToCar.available.equals("0") || driverToCar.status.equals("0")) {
                        markerType = LeafletWrapper.DRIVER_ICON_RED;
                    }

                    // The driver id is sent with the marker so a tap can come back through
                    // getDriverDetails.
                    leafletMap.addDriverMarker(Double.parseDouble(driverToCar.lat), Double.parseDouble(driverToCar.lng), markerType, driverToCar.id_driver_to_car);
                }
            }
        }
    }

    /**
     * The map is cleared, and the first tracked booking, if any, is shown. Drivers are then
     * fetched again; because tracking is on, displayNearbyDrivers keeps only the tracked ones.
     */
    private void startTracking() {

        resetMap();

        if (TrackingManager.getInstance().trackedBookings.size() > 0) {
            displayBooking(TrackingManager.getInstance().trackedBookings.get(0));
        }

        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String error) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>)object);
                }
            }
        });
    }

    /**
     * After the clear, the fetched drivers redraw the markers through drawMarkers, which also
     * redraws the checkpoints still held in the fields.
     */
    private void stopTracking() {

        resetMap();
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(Object object, String error) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList<DriverToCar>)object);
                }
            }
        });
    }

    public void setAutoZoom(boolean autoZoom) {
        autoZoomEnabled = autoZoom;
    }

    /**
     * Flips the flag and tells the user the new state with a localized info message.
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
     * Does nothing while auto zoom is off, so booking edits then leave the view where the user put
     * it.
     */
    public void zoomMapToCoord(double lat, double lng) {

        if (autoZoomEnabled) {
            leafletMap.zoomToPosition(lat, lng);
        }
    }

    /**
     * Runs on the booking form's view route notification and zooms whatever the auto zoom flag
     * says.
     */
    public void zoomToAnnotations() {
        leafletMap.zoomToAnnotations();
    }
}
