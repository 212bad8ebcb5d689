/*
 * Holds one shared, replaceable map manager and lets the rest of the app talk to whichever map
 * provider is active through it. Until initMapManager runs, getInstance returns a plain
 * MapManager. initMapManager then builds a provider view inside the given RelativeLayout and puts
 * a provider-specific subclass in INSTANCE. The same instance also turns dragged route pins into
 * booking checkpoints and opens a tracked driver's profile dialog.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import driver.insoftdev.androidpassenger.MenuActivity;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.fragments.DriverProfileDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

/**
 * MapManager:
 * -----------
 *
 *  Will have the current managed map instance (abstracts every type of map used in the app so we dont really care which map implementation is used).
 *
 */

public class MapManager {
    public static final String MapManagerTypeGoogle = "google";
    /**
     * No branch in initMapManager handles this value, so passing it leaves INSTANCE as it was.
     */
    public static final String MapManagerTypeApple = "apple";
    public static final String MapManagerTypeLeafLet = "openstreet";
    public static final String MapManagerTypeMapBox = "mapbox";


    /**
     * Public and non-final on purpose: initMapManager overwrites it, so callers should re-read it
     * through getInstance rather than cache it.
     */
    public static MapManager INSTANCE = new MapManager();

    public static MapManager getInstance() {
        return INSTANCE;
    }


    /**
     * The type is matched with equals, so a null type throws a NullPointerException. A value
     * matching no branch changes nothing.
     */
    public static void initMapManager(String type, Bundle savedInstanceState, final Context context, RelativeLayout mainView) {
        if (type.equals(MapManagerTypeGoogle)) {
            //1. Init map
            MapView mapView = new MapView(context);

            //2. Add the map (fill the parent)
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // The map is pinned to all four parent edges.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            mainView.addView(mapView, params);
            // The view gets onCreate with the saved state and then onResume right away, so it is
            // live as soon as this method returns.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            //Init manager
            mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
            MapManagerGoogle newMapManager = new MapManagerGoogle(mapView, context);
            INSTANCE = newMapManager;

        }
        else if (type.equals(MapManagerTypeMapBox)) {
            //1. Init map
            final MapboxMapOptions options = new MapboxMapOptions();
            // The access token comes from app settings. Scroll, rotate, tilt and zoom gestures and
            // the compass are all switched off, so the user cannot move this map by touch.
            options.accessToken(AppSettings.getInstance().CSApiKeyMapBox);
            options.styleUrl("mapbox://styles/mapbox/dark-v8");
            options.scrollGesturesEnabled(false);
            options.rotateGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomGesturesEnabled(false);
            options.compassEnabled(false);
            com.mapbox.mapboxsdk.maps.MapView mapView = new com.mapbox.mapboxsdk.maps.MapView(context, options);

            //2. Add the map (fill the parent)
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            mainView.addView(mapView, params);
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            //3. Init manager and set the map
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    MapManagerMapBox newMapManager = new MapManagerMapBox();
                    newMapManager.setManagedMap(mapboxMap, context);
                    INSTANCE = newMapManager;

                }
            });

        }
        else if (type.equals(MapManagerTypeLeafLet)) {
            //1. Init manager and map
            MapManagerLeaflet newMapManager = new MapManagerLeaflet(context,mainView);
            INSTANCE = newMapManager;

        }
    }


    //region MapManager public functions
    //On route pin drag
    public void onRoutePinDragged(final LatLng newPosition, final String mapCheckpointType, final int index) {
        GPSManager.getAddress(newPosition, new StringCallback() {
            @Override
            public void onComplete(String address) {
                RouteCheckpoint routeCheckpoint = new RouteCheckpoint();
                routeCheckpoint.lat = newPosition.latitude+"";
                routeCheckpoint.lng = newPosition.longitude+"";
                routeCheckpoint.coords = new Location("");
                routeCheckpoint.coords.setLatitude(newPosition.latitude);
                routeCheckpoint.coords.setLongitude(newPosition.longitude);
                routeCheckpoint.address = address;
                routeCheckpoint.index = index;

                // Maps the pin label to a type: "Pickup" gives 0, "Via" gives 1, "Dropoff" gives
                // 2. Any other label, e.g. "Stop", keeps -100 and an empty type string, and the
                // checkpoint is still posted.
                int intRouteType = -100;
                String strRouteType = "";
                if (mapCheckpointType.equals("Pickup")) {
                    strRouteType = RouteCheckpoint.RouteCheckpointTypePickup; intRouteType = 0;
                }
                else if (mapCheckpointType.equals("Dropoff")) {
                    strRouteType = RouteCheckpoint.RouteCheckpointTypeDropoff; intRouteType = 2;
                }
                else if (mapCheckpointType.equals("Via")) {
                    strRouteType = RouteCheckpoint.RouteCheckpointTypeVia; intRouteType = 1;
                }

                routeCheckpoint.type = strRouteType;
                EventBusManager.postNewBookingData(routeCheckpoint, intRouteType, 1);
            }
        });
    }
	//endregion

    //region Tracking driver functions
    public void displayTrackedDriverProfile(String id_driver_to_car) {
        // The loading dialog is shown on the default context before the request. The callback
        // dismisses it first, whatever the outcome.
        final ProgressDialog progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        progressDialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
        progressDialog.show();

        TrackingManager.getInstance().getDriverProfile(id_driver_to_car, new ObjectCallback() {
            @Override
            public void onComplete(Object object, String error_code) {
                progressDialog.dismiss();

                // The profile dialog opens only when the error code equals NoErr and a driver
                // object came back. Otherwise the user just sees the loading dialog close.
                if (error_code.equals(SQError.NoErr) && object != null) {
                    try {
                        DriverProfileDialogFragment newDialogFragment = new DriverProfileDialogFragment();
                        newDialogFragment.driver_2 = (Driver) object;
                        // The default activity is cast to MenuActivity to get its fragment
                        // manager. Any exception from the cast or from show is caught and ignored,
                        // so the dialog then simply does not appear.
                        FragmentManager fragmentManager = ((MenuActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager();
                        newDialogFragment.show(fragmentManager, "driverProfile");
                    }
                    catch (Exception exc) {
                    }
                }
            }
        });
    }
    //endregion
}
