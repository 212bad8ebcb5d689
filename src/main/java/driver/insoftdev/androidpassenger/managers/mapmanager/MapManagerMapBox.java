/*
 * Keeps a Mapbox map in step with the booking's pickup, dropoff and via checkpoints and with the
 * route sent by the server. setManagedMap must be called first. It runs init, which registers for
 * EventBus events and NotificationCenter broadcasts, then stores the map and installs a long-press
 * handler. That handler lets the user pick a checkpoint type, looks up the address for the point,
 * places a marker and posts the checkpoint with source 1. Incoming booking, via and distance
 * events add or replace markers and redraw the red route line, and events posted with source 1 are
 * ignored. Markers sit in mapMarkers and are found by type and index through mapMarkersIds, whose
 * keys encode "type@index", until a logout broadcast runs cleanUp.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.MapsInitializer;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.BookingDataViaStructure;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.MapCheckpoint;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.SimpleCoord;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapManagerMapBox extends MapManager {

    // for identifying additional via annotations
    private final static String separator = "@";

    // broadcast receiver for logout events
    private BroadcastReceiver logoutReceiver;

    // broadcast receivers for posting events
    private BroadcastReceiver startedPostingReceiver;
    private BroadcastReceiver finishedPostingReceiver;

    // determines if the map should zoom to the new callout it displays or not
    private boolean autoZoomEnabled = true;

    // keeper of added annotations
    private ArrayList<Marker> mapMarkers;

    // keeper of annotation ids
    // used also to keep track of annotations types by encoding data
    // in the id string
    private Map<String, Long> mapMarkersIds;

    // seek to draw distances between annotations
    private Polyline currentRoute;

    // the receiver of price request start events
    private BroadcastReceiver startedPriceRequest;

    // current map
    private MapboxMap map;

    // context of the managed map
    private Context context;

    /**
     * Must run before any marker method because it creates both collections; setManagedMap calls
     * it before storing the map.
     */
    public void init() {
        // register for events
        EventBus.getDefault().register(this);
        // instantiate collections
        mapMarkers = new ArrayList<>();
        mapMarkersIds = new HashMap<>();

        // setup logout event
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logout tears down the map state and every registration made in this method.
                cleanUp();
            }
        };
        // setup posting events
        startedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        finishedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // setup price request event
        startedPriceRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new price request hides the old route until the next ServerDistance event
                // draws a new one.
                if (currentRoute != null) {
                    currentRoute.remove();
                }
            }
        };
        // register for events
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
        NotificationCenter.registerReceiver(startedPostingReceiver, NotificationCenter.CSBookingManagerPostingStarted);
        NotificationCenter.registerReceiver(finishedPostingReceiver, NotificationCenter.CSBookingManagerPostingFinished);
        NotificationCenter.registerReceiver(startedPriceRequest, NotificationCenter.CSBookingManagerStartedPriceRequest);
    }

    /**
     * Source 1 marks data posted by this map's own long-press handler, so those events are skipped
     * to avoid plotting the same checkpoint twice. A type 2 event with null data is handled as a
     * dropoff reset rather than as a new checkpoint.
     */
    public void onEvent(BookingDataHolder bookingDataHolder) {
        if (bookingDataHolder.dataSource != 1) {
            // if we get a notification coming from somewhere else than the map it means we were requested to plot something new
            // unless it's a dropoff reset
            if ((bookingDataHolder.dataType == 2) &&
                    (bookingDataHolder.data == null)) {
                removeDropoffAddress();
            } else {
                setBookingDataFromNotification(bookingDataHolder);
            }
        }
    }

    /**
     * Coordinates arrive as strings and are parsed with Double.parseDouble, so a malformed value
     * throws NumberFormatException; the previous line is removed first so only one route shows.
     */
    public void onEvent(ServerDistance serverDistance) {
        if (currentRoute != null) {
            currentRoute.remove();
        }

        // add the points and draw route
        ArrayList<LatLng> points = new ArrayList<>();

        for (SimpleCoord someCoord : serverDistance.routePoints) {
            points.add(new LatLng(Double.parseDouble(someCoord.lat), Double.parseDouble(someCoord.lng)));
        }
        // The EventBus registration happens in init, which setManagedMap calls before any event
        // can arrive, so map is set here.
        currentRoute = map.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(6)
                .color(Color.RED));
    }

    /**
     * The data is cast to a list of RouteCheckpoint, and the whole set of via markers is rebuilt
     * from it.
     */
    public void onEvent(BookingDataViaStructure bookingVia) {
        if (bookingVia.dataSource != 1) {
            restructurateViaAddresses((ArrayList<RouteCheckpoint>) bookingVia.data);
        }
    }

    /**
     * Only the marker list is cleared and the map reference dropped; setManagedMap must be called
     * again to re-register receivers and EventBus before this manager reacts to anything.
     */
    private void cleanUp() {
        map = null;
        mapMarkers.clear();
        currentRoute = null;
        // unregister receivers
        NotificationCenter.unregisterReceiver(logoutReceiver);
        NotificationCenter.unregisterReceiver(startedPostingReceiver);
        NotificationCenter.unregisterReceiver(finishedPostingReceiver);
        NotificationCenter.unregisterReceiver(startedPriceRequest);
        // unregister for events
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removes every marker and the route from the map but keeps all registrations, so the manager
     * still handles new events afterwards.
     */
    public void resetToDefaults() {
        // clear map
        for (Marker someMarker : mapMarkers) {
            someMarker.remove();
        }
        if (currentRoute != null) {
            currentRoute.remove();
            currentRoute = null;
        }
        mapMarkers.clear();
    }

    /**
     * init runs first so the collections and registrations exist; the map and context are then
     * stored for the long-press listener to use.
     */
    public void setManagedMap(MapboxMap newMap, final Context context) {
        init();
        this.context = context;
        this.map = newMap;
        MapsInitializer.initialize(context);
        // a long press on the map lets the user add a route checkpoint
        map.setOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(@NonNull LatLng point) {
                final String pickup = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup);
                final String dropoff = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff);
                final String via = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.via);
                // list for navigation
                final ArrayList<String> options = new ArrayList<String>() {{
                    addAll(new ArrayList<String>() {{
                        add(pickup);
                        add(dropoff);
                        add(via);
                    }});
                }};
                // display dialog
                GlobalNotifier.displayListPicker(context, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add_route_checkpoint), options, new MapCallback() {
                    @Override
                    public void onComplete(String errorString, Map resultMap) {
                        // Only a pick that reports NoErr goes on to the address lookup; any other
                        // result leaves the map unchanged.
                        if (errorString.equals(SQError.NoErr)) {
                            GPSManager.getAddress(new com.google.android.gms.maps.model.LatLng(point.getLatitude(), point.getLongitude()), new StringCallback() {
                                @Override
                                public void onComplete(String address) {
                                    // get the index for the options list
                                    Integer index = (Integer) resultMap.get("MapKeyIndex");
                                    String selectedOption = options.get(index);

                                    // create a RouteCheckpoint data holder
                                    RouteCheckpoint routeCheckpoint = new RouteCheckpoint();
                                    routeCheckpoint.address = address;
                                    routeCheckpoint.lat = "" + point.getLatitude();
                                    routeCheckpoint.lng = "" + point.getLongitude();

                                    // set the type
                                    if (selectedOption.equals(pickup)) {
                                        routeCheckpoint.type = RouteCheckpoint.RouteCheckpointTypePickup;
                                    } else if (selectedOption.equals(dropoff)) {
                                        routeCheckpoint.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
                                    } else if (selectedOption.equals(via)) {
                                        routeCheckpoint.type = RouteCheckpoint.RouteCheckpointTypeVia;
                                        // get the old via paths count
                                        ArrayList<Marker> viaAnnotations = getMarkersForCheckpointType("Via");
                                        // The new via takes the next index: with vias 0 and 1 on
                                        // the map, the count is 2, so it is stored as Via@2.
                                        routeCheckpoint.index = viaAnnotations.size();
                                    }

                                    // add the annotation
                                    addMarker(new MapCheckpoint(routeCheckpoint));
                                    // post the new address
                                    EventBusManager.postNewBookingData(routeCheckpoint, routeCheckpoint.getEventDataType(), 1);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private void removeDropoffAddress() {
        // The pickup marker is looked up as well so that the view can move back to it once the
        // dropoff is gone.
        Marker dropoffAnnotation = getMarkerForCheckpointType("Dropoff");
        Marker pickupAnnotation = getMarkerForCheckpointType("Pickup");
        if (dropoffAnnotation != null) {
            removeMarker(dropoffAnnotation);
        }
        if (pickupAnnotation != null) {
            zoomMapToCoord(pickupAnnotation.getPosition().getLatitude(), pickupAnnotation.getPosition().getLongitude());
        }
    }

    /**
     * All via markers are removed first so that indices missing from the new list disappear, then
     * each checkpoint is added again under its own index.
     */
    private void restructurateViaAddresses(ArrayList<RouteCheckpoint> viaPaths) {
        // remove all old via marks
        ArrayList<Marker> viaAnnotations = getMarkersForCheckpointType("Via");
        for (Marker viaAnnotation : viaAnnotations) {
            removeMarker(viaAnnotation);
        }
        // add the new ones
        for (RouteCheckpoint routeCheckpoint : viaPaths) {
            // check if there is actually something populated here
            // and also check that we're not trying to add a blank checkpoint
            if ((routeCheckpoint.getGeoPoint().latitude != 0) &&
                    (routeCheckpoint.getGeoPoint().longitude != 0)) {
                addMarker(new MapCheckpoint(routeCheckpoint));
            }
        }
    }

    /**
     * Events from source 2 are ignored and only data types 0, 1 and 2 are plotted; for these the
     * data is cast to RouteCheckpoint.
     */
    private void setBookingDataFromNotification(BookingDataHolder bookingDataHolder) {
        if ((bookingDataHolder.dataSource != 2) &&
                ((bookingDataHolder.dataType == 0) ||
                        (bookingDataHolder.dataType == 1) ||
                        (bookingDataHolder.dataType == 2))) {
            // add a checkpoint annotation
            RouteCheckpoint routeCheckpoint = (RouteCheckpoint) bookingDataHolder.data;
            addMarker(new MapCheckpoint(routeCheckpoint));
        }
    }

    private void addMarker(MapCheckpoint checkpoint) {
        // Any marker already stored under the same type and index is removed first, so each
        // checkpoint slot shows one pin.
        Marker oldMarker = getMarkerForCheckpointType(checkpoint.type, checkpoint.index);
        if (oldMarker != null) {
            removeMarker(oldMarker);
        }

        // choose colour for pin
        // but let's keep the default one for now

        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(checkpoint.coordinate.latitude, checkpoint.coordinate.longitude))
                .title(checkpoint.getTitle())
                .snippet(checkpoint.address);

        // choose the marker icon
        if (checkpoint.type.equals("Dropoff")) {
        } else if (checkpoint.type.equals("Pickup")) {
        } else if (checkpoint.type.equals("Via")) {
        }

        // add annotation
        Marker mapMarker = map.addMarker(markerOptions);
        mapMarkers.add(mapMarker);
        // register id for this checkpoint so we can get it later
        if ((checkpoint.type != null) &
                (!checkpoint.type.equals(""))) {
            // For type Via and index 1 the key is "Via@1", mapped to the new marker's id; an
            // existing key is overwritten.
            mapMarkersIds.put(checkpoint.type + separator + checkpoint.index, new Long(mapMarker.getId()));
        }
        // zoom in to it
        zoomMapToCoord(mapMarker.getPosition().getLatitude(), mapMarker.getPosition().getLongitude());
    }

    private void removeMarker(Marker marker) {
        marker.remove();
        mapMarkers.remove(marker);
    }

    /**
     * Reverse lookup: scans every key for the one whose stored id equals the marker's id and
     * returns the part before the separator, or "Invalid" if no key holds that id.
     */
    private String getMapCheckpointTypeForMarker(Marker marker) {
        // extract the type from the id
        for (String someMarkerId : mapMarkersIds.keySet()) {
            if (mapMarkersIds.get(someMarkerId).equals(marker.getId())) {
                String[] idObjects = someMarkerId.split(separator);
                if (idObjects.length > 0) {
                    return idObjects[0];
                }
            }
        }
        return "Invalid";
    }

    /**
     * Same scan as the type lookup above, returning the text after the separator instead.
     */
    private String getMapCheckpointIndexForMarker(Marker marker) {
        // extract the index from the id
        for (String someMarkerId : mapMarkersIds.keySet()) {
            if (mapMarkersIds.get(someMarkerId).equals(marker.getId())) {
                String[] idObjects = someMarkerId.split(separator);
                if (idObjects.length > 0) {
                    return idObjects[1];
                }
            }
        }
        return "Invalid";
    }

    /**
     * An index of -1 matches every index of the given type.
     */
    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType) {
        return getMarkersForCheckpointType(checkpointType, -1);
    }

    /**
     * Each key is split on the separator. It matches when its type equals checkpointType and, for
     * a non-negative index, its index text equals the number, e.g. ("Via", 1) matches only
     * "Via@1". Matching ids are then resolved against mapMarkers, so only markers still in that
     * list are returned.
     */
    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType, int index) {
        ArrayList<Marker> markers = new ArrayList<>();
        for (String someMarkerId : mapMarkersIds.keySet()) {
            String[] idObjects = someMarkerId.split(separator);
            // filter according to ids
            if ((idObjects.length > 1) &&
                    (idObjects[0].equals(checkpointType)) &&
                    ((index < 0) || ((index >= 0) && (idObjects[1].equals("" + index))))) {
                for (Marker someMarker : mapMarkers) {
                    if (new Long(someMarker.getId()).equals(mapMarkersIds.get(someMarkerId))) {
                        markers.add(someMarker);
                    }
                }
            }
        }
        return markers;
    }

    private Marker getMarkerForCheckpointType(String checkpointType) {
        return getMarkerForCheckpointType(checkpointType, -1);
    }

    /**
     * Returns the first match or null; with a negative index that is the first one met in HashMap
     * iteration, whose order is not fixed.
     */
    private Marker getMarkerForCheckpointType(String checkpointType, int index) {
        ArrayList<Marker> markers = getMarkersForCheckpointType(checkpointType, index);
        if ((markers != null) &&
                (markers.size() > 0)) {
            return markers.get(0);
        }
        return null;
    }

    /**
     * Enables or disables auto zoom
     *
     * @param enable - whether to enable or disable auto zoom
     */
    public void setAutoZoom(boolean enable) {
        autoZoomEnabled = enable;
    }

    /**
     * Toggle auto zoom custom setting
     */
    public void toggleAutoZoom() {
        // Flips the flag and shows a localized info message naming the new state.
        if (autoZoomEnabled) {
            autoZoomEnabled = false;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_disabled));
        } else {
            autoZoomEnabled = true;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_enabled));
        }
    }

    /**
     * Zoom at custom annotation
     *
     * @param checkpoint - checkpoint to be zoomed in to
     */
    public void zoomAtAnnotation(MapCheckpoint checkpoint) {
        // Does nothing when no marker has the checkpoint's type and index.
        Marker marker = getMarkerForCheckpointType(checkpoint.type, checkpoint.index);
        if (marker != null) {
            zoomMapToCoord(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
        }
    }

    public void zoomMapToCoord(double lat, double lng) {
    }

    public void zoomToUserLocation() {
    }

    public void zoomToAnnotations() {
        zoomToAnnotations(false);
    }

    public void zoomToAnnotations(boolean serverDistanceChanged) {
    }
}
