/*
 * Keeps the device's latest GPS fix and its reverse-geocoded street address in static fields that
 * the rest of the app reads through one eagerly created instance. Fixes arrive through
 * gpsManagerLocationChanged, which stores them, answers any waiting fetchCurrentLocation request,
 * and when needed geocodes through updateDeviceAddress, then getAddress, then GQGeocoder. The
 * resulting text is posted as a CSGPSManagerNewAddress notification. fetchCurrentLocation answers
 * at once when a fix exists; otherwise it parks the callback and starts a 10-second timeout on the
 * UI thread. Broadcast receivers registered at construction clear the state on logout and geocode
 * the last fix again when the network comes back.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.GQGeocoder;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.HashMap;
import java.util.Map;

public class GPSManager
{
    /**
     * The localized "unknown" text doubles as the marker for "no address yet": the code tests for
     * it with equals, both here and in fetchCurrentLocation and updateDeviceAddress.
     */
    public static String                NoAddressString                     = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);
    public static Boolean               locationServicesEnabled             = false;
    public static Boolean               wifiEnabled                         = false;
    public static Boolean               validLocation                       = false;
    public static Time                  lastUpdateDate                      = null;
    public static Location              lastKnownDeviceLocation             = null;
    /**
     * Starting at the marker makes the first fix after load or logout always geocode.
     */
    public static String                lastKnownDeviceAddress              = NoAddressString;
    /**
     * The fix that was last sent for geocoding. Movement thresholds are measured from it, and
     * getLastCheckpoint reports its coordinates rather than the newest fix.
     */
    public static Location              lastBookingNotificationCoord        = null;
    /**
     * Holds at most one pending request: a second call before any fix arrives overwrites the first
     * callback, which is then never answered.
     */
    public static MapCallback           fetchedCurrentLocationRequestBlock  = null;
    /**
     * Instance field, not static. It is built inside runOnUiThread because a CountDownTimer
     * delivers its ticks through a Handler on the thread that creates it.
     */
    CountDownTimer                      fetchCurrentLocationTimeoutTimer;
    public static CountDownTimer        addressAndServerCoordsUpdateTimer   = null;

    private CountDownTimer              fetchDriversTimer;

    /**
     * Created during class initialization. The constructor's null check passes only here, because
     * INSTANCE is still unassigned while this first constructor runs.
     */
    public static GPSManager INSTANCE = new GPSManager( );

    private GPSManager ( )
    {
        if ( INSTANCE != null)
        {
            throw new IllegalStateException( "Already instantiated" );
        }
        // Registers the broadcast receivers, so login, logout and network events are handled from
        // the moment the class loads.
        init();
    }

    public static GPSManager getInstance ( )
    {
        return INSTANCE;
    }

    public void init ( )
    {
        setNotificationListeners ();
    }

    /**
     * With no geocoded coordinate yet, lat and lng are both "0". Otherwise the doubles are turned
     * into text by string concatenation, so 44.43 becomes "44.43".
     */
    public RouteCheckpoint getLastCheckpoint()
    {
        RouteCheckpoint checkpoint = new RouteCheckpoint();
        checkpoint.address = lastKnownDeviceAddress != null ? lastKnownDeviceAddress : "";
        checkpoint.lat = lastBookingNotificationCoord != null ? "" + lastBookingNotificationCoord.getLatitude() : "0";
        checkpoint.lng = lastBookingNotificationCoord != null ? "" + lastBookingNotificationCoord.getLongitude() : "0";

        return checkpoint;
    }

    public void fetchCurrentLocation ( final MapCallback completionBlock )
    {
        String address = lastKnownDeviceAddress;
        // When a fix exists but geocoding has not produced an address, the coordinates are
        // appended to the marker text, for example "Unknown (44.43,26.1)".
        if ( address.equals( NoAddressString ) && lastKnownDeviceLocation != null )
           address = NoAddressString + " (" + lastKnownDeviceLocation.getLatitude() + "," + lastKnownDeviceLocation.getLongitude() + ")";
        if ( lastKnownDeviceLocation != null )
        {
            // Callers read the result under the string keys "MapKeyAddress" and "MapKeyLocation".
            Map results = new HashMap();
            results.put( "MapKeyAddress", address );
            results.put( "MapKeyLocation", lastKnownDeviceLocation );
            completionBlock.onComplete ( SQError.NoErr, results );
        }
        else
        {
            // No location yet: keep the callback for the first fix, and report a failure if none
            // arrives in time
            fetchedCurrentLocationRequestBlock = completionBlock;
            AppSettings.getDefaultActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Only one timer runs at a time. A request made while a timer is already
                    // counting shares that timer's deadline instead of getting a fresh 10 seconds.
                    if ( fetchCurrentLocationTimeoutTimer == null )
                    {
                        // Counts down for 10 seconds in 1-second ticks; the ticks do nothing and
                        // only onFinish matters.
                        final int seconds = 10;
                        fetchCurrentLocationTimeoutTimer = new CountDownTimer( seconds * 1000, 1000 )
                        {
                            public void onTick(long millisUntilFinished)
                            {
                            }

                            public void onFinish()
                            {
                                fetchCurrentLocationTimeout( );
                            }
                        };
                        fetchCurrentLocationTimeoutTimer.start();
                    }
                }
            });
        }
    }

    /**
     * Reports the localized failure text as the error string, with null results. It then drops the
     * callback, which a later fix must not answer again, and the timer so the next request can
     * start a new one.
     */
    private void fetchCurrentLocationTimeout ( )
    {
        if ( fetchedCurrentLocationRequestBlock != null )
        {
            fetchedCurrentLocationRequestBlock.onComplete ( LocalizationManager.getLocalizedStringCapitalizedSentence ( R.string.get_device_location_failed ), null );
        }
        fetchedCurrentLocationRequestBlock = null;
        if ( fetchCurrentLocationTimeoutTimer != null )
        {
            fetchCurrentLocationTimeoutTimer.cancel();
            fetchCurrentLocationTimeoutTimer = null;
        }
    }

    public void gpsManagerPausedUpdates ( )
    {
    }

    public void gpsManagerResumedUpdates ( )
    {
    }

    /**
     * Updates are ignored while logged out. Every fix is stored, and answers a pending
     * fetchCurrentLocation request, whose timeout timer is cancelled. Geocoding runs only on the first
     * fix, while the address is still unknown, or after the device moves more than
     * CSMinimumMettersDifferenceToBookingCurrentLocation metres from the last geocoded point while
     * a Google key is set.
     */
    public void gpsManagerLocationChanged ( Location location )
    {
        // While logged out, fixes are dropped entirely and are not even stored as
        // lastKnownDeviceLocation.
        if ( AccountManager.getInstance().isLogged() )
        {
            lastKnownDeviceLocation = location;
            if ( fetchedCurrentLocationRequestBlock != null )
            {
                // The timer is stopped before the re-call so the timeout cannot also fire. Because
                // lastKnownDeviceLocation is now set, the re-call answers immediately rather than
                // parking the callback again.
                if ( fetchCurrentLocationTimeoutTimer != null ) fetchCurrentLocationTimeoutTimer.cancel();
                fetchCurrentLocationTimeoutTimer = null;
                fetchCurrentLocation( fetchedCurrentLocationRequestBlock );
                // Cleared only after the re-call, since that call reads the callback through its
                // argument and not through this field.
                fetchedCurrentLocationRequestBlock = null;
            }
            Time now = new Time();
            now.setToNow();
            // The first branch covers the first fix and any earlier failed geocode, whose result
            // left the marker in place. In that case the next fix retries regardless of distance.
            if ( lastKnownDeviceAddress.equals ( NoAddressString ) || lastBookingNotificationCoord == null )
            {
                validLocation = true;
                lastBookingNotificationCoord = location;
                updateDeviceAddress ( location );
            }
            else
            {
                // distanceTo works in metres. If the threshold were 100, moving 150 m would
                // geocode again and moving 80 m would not. With no Google key set, the stored
                // address is never refreshed by movement.
                if ( lastKnownDeviceLocation.distanceTo( lastBookingNotificationCoord ) > AppSettings.getInstance().CSMinimumMettersDifferenceToBookingCurrentLocation && AppSettings.getInstance().CSApiKeyGoogle != null )
                {
                    validLocation = true;
                    lastBookingNotificationCoord = location;
                    updateDeviceAddress ( location );
                }
            }
        }
    }

    public void updateDeviceAddress ( Location location )
    {
        updateDeviceAddress( location, null );
    }

    /**
     * A null location does nothing, and the callback is then never called.
     */
    public void updateDeviceAddress ( Location location, final SQResult callback )
    {
        if ( location != null )
        {
            getAddress( new LatLng( location.getLatitude(), location.getLongitude() ), new StringCallback()
            {
                @Override
                public void onComplete( String address )
                {
                    // getAddress has already stored this value in the shared field, so this
                    // assignment only repeats it. The posted text is either the address or a
                    // localized failure message, never the marker.
                    lastKnownDeviceAddress = address;
                    String notificationString = "";
                    if ( !lastKnownDeviceAddress.equals( NoAddressString ) )
                        notificationString = lastKnownDeviceAddress;
                    else
                        notificationString = LocalizationManager.getLocalizedStringCapitalizedSentence ( R.string.get_address_for_coords_failed );

                    // The caller's callback runs before the notification is posted.
                    if ( callback != null )
                        callback.onComplete();
                    NotificationCenter.postNotification ( NotificationCenter.CSGPSManagerNewAddress, notificationString );
                }
            } );
        }
    }

    /**
     * Static, and it writes lastKnownDeviceAddress itself, so every lookup replaces the shared
     * address. On success that address is "Address1, City"; on any error it is the marker. A null
     * position makes no request, and the callback is never called.
     */
    public static void getAddress(LatLng pos, final StringCallback completionBlock)
    {
        if(pos != null)
        {
            final GQGeocoder geocoder = new GQGeocoder(AppSettings.getDefaultContext());

            SQResult completionCallback = new SQResult()
            {
                @Override
                public void onComplete()
                {
                    if(geocoder.errorString.equals(SQError.NoErr))
                    lastKnownDeviceAddress = geocoder.Address1 + ", " + geocoder.City;
                    else lastKnownDeviceAddress = NoAddressString;

                    if(completionBlock != null)
                        completionBlock.onComplete(lastKnownDeviceAddress);
                }
            };

            geocoder.StartRequest(pos, completionCallback);
        }

    }

    public void onLogin ( )
    {

    }

    /**
     * Resets everything so the first fix after the next login is treated as new and geocoded. It
     * does not touch a pending fetch callback or its timer.
     */
    public void onLogout ( )
    {
        validLocation = false;
        lastKnownDeviceAddress = NoAddressString;
        lastBookingNotificationCoord = null;
        lastKnownDeviceLocation = null;
        lastUpdateDate = null;
    }

    private void setNotificationListeners ( )
    {
        BroadcastReceiver loginNotif = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onLogin();
            }
        };

        BroadcastReceiver logoutNotif = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onLogout();
            }
        };

        // When the network comes back, the last fix is geocoded again. With no fix stored,
        // updateDeviceAddress does nothing.
        BroadcastReceiver onInternetConnection = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateDeviceAddress ( lastKnownDeviceLocation );
            }
        };

        NotificationCenter.registerReceiver(loginNotif, NotificationCenter.CSNotificationAccountManagerLogin );
        NotificationCenter.registerReceiver(logoutNotif, NotificationCenter.CSNotificationAccountManagerLogout );
        NotificationCenter.registerReceiver(onInternetConnection, NotificationCenter.CSNotificationNetworkConnected );
    }

}
