/*
 * Manages three resources with separate lifetimes. A network receiver is registered in onCreate,
 * while location updates and the socket start only when a bound client calls startLocationClient
 * and startSocketIO. Each stop method does nothing when its resource is not running, and onDestroy
 * calls both and unregisters the receiver, so it releases whatever was started. Location fixes
 * reach GPSManager on the main looper, socket events reach SNotificationManager through
 * mainHandler, and broadcasts arrive on the main thread because the receiver is registered without
 * a handler.
 */
package driver.insoftdev.androidpassenger.managers;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import driver.insoftdev.androidpassenger.Utilities;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * Bound service (MenuActivity) that feeds device locations to GPSManager, keeps the socket.io
 * connection to the notification server (config "node") for SNotificationManager, and posts the
 * network connected / disconnected notifications.
 * Socket messages arrive as the "message" event, each one {"name":…,"args":{"message":…,"params":{…}}}.
 */
public class ApplicationService extends Service {

    /**
     * Permission request code answered by MenuActivity.onRequestPermissionsResult.
     */
    private static final int LocationPermissionRequestCode = 12;

    /**
     * Every onBind returns this binder. Clients call getService on it to reach this instance
     * directly, which works only within the same process.
     */
    private final IBinder binder = new LocalBinder();
    // Socket and location callbacks are handed to the main thread, where the managers and the UI run.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null if the system gives no location service; startLocationClient then returns without
     * starting anything.
     */
    private LocationManager locationManager;
    /**
     * Becomes true once a provider accepts requestLocationUpdates. stopLocationClient removes
     * updates and reports the pause only while it is true.
     */
    private boolean locationUpdatesRunning = false;
    /**
     * Null while no connection is set up. startSocketIO returns at once while it is set, so a
     * repeated call does not open a second connection.
     */
    private Socket socket;

    private BroadcastReceiver networkReceiver;
    /**
     * Last seen connection state. After onCreate only the receiver changes it.
     */
    private boolean networkConnected;

    public class LocalBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only changes of the connection state are posted; the state at start is the reference.
        networkConnected = Utilities.hasInternetConnection();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = Utilities.hasInternetConnection();
                // Several broadcasts can report the same state; the comparison posts one
                // notification per actual change.
                if (connected != networkConnected) {
                    networkConnected = connected;
                    NotificationCenter.postNotification(connected ? NotificationCenter.CSNotificationNetworkConnected : NotificationCenter.CSNotificationNetworkDisconnected);
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Both stop methods return at once when their resource is not running, so this works
        // whatever was started.
        stopLocationClient();
        stopSocketIO();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        super.onDestroy();
    }

    // ========================= location =========================

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Runs on the main looper passed to requestLocationUpdates, so GPSManager gets each
            // fix on the main thread.
            GPSManager.getInstance().gpsManagerLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Without the location permission it is asked through the current activity (code 12), and
     * MenuActivity calls this again once granted. Updates come from the GPS and network providers
     * that the device has, every CSMapUpdateInterval seconds.
     */
    public void startLocationClient() {
        // The check passes with either permission. With only the coarse one, the GPS request below
        // throws SecurityException and only the network provider runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = AppSettings.getDefaultActivity();
            // Without a current activity nothing is asked, and updates stay off until a later
            // call.
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LocationPermissionRequestCode);
            }
            return;
        }

        if (locationManager == null) {
            return;
        }

        Location lastLocation = null;
        // GPS is tried before network. Both can run at once, each delivering to the same listener.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped. If neither exists, the flag stays false and
            // GPSManager hears nothing.
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                // The interval is in milliseconds, so a CSMapUpdateInterval of 5 gives 5000 ms. A
                // minimum distance of 0 means only time limits updates.
                locationManager.requestLocationUpdates(provider, AppSettings.CSMapUpdateInterval * 1000, 0, locationListener, Looper.getMainLooper());
                // The flag is set before the last fix is read, so a provider that registered still
                // counts if that read fails.
                locationUpdatesRunning = true;

                Location providerLocation = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp: a GPS fix with time 1000 ms loses to a
                // network fix with time 4000 ms.
                if (providerLocation != null && (lastLocation == null || providerLocation.getTime() > lastLocation.getTime())) {
                    lastLocation = providerLocation;
                }
            } catch (SecurityException e) {
                // Coarse permission alone does not allow the GPS provider
                Log.w("ApplicationService", "No permission for provider " + provider);
            }
        }

        // Resumption is reported only when a provider accepted updates, matching the pause report
        // in stopLocationClient.
        if (locationUpdatesRunning) {
            GPSManager.getInstance().gpsManagerResumedUpdates();
        }

        // The newest known fix is used at once, before the first update arrives
        if (lastLocation != null) {
            GPSManager.getInstance().gpsManagerLocationChanged(lastLocation);
        }
    }

    public void stopLocationClient() {
        // A second call finds the flag false and does nothing, so GPSManager gets one pause report
        // per stop.
        if (locationManager != null && locationUpdatesRunning) {
            locationManager.removeUpdates(locationListener);
            locationUpdatesRunning = false;
            GPSManager.getInstance().gpsManagerPausedUpdates();
        }
    }

    // ========================= socket =========================

    /**
     * Connects to CSNotificationServerProtocol://CSNotificationServerHost:CSNotificationServerPort.
     * The socket reconnects by itself; SNotificationManager is told of every connect and disconnect.
     */
    public void startSocketIO() {
        if (socket != null) {
            return;
        }

        AppSettings settings = AppSettings.getInstance();
        // Without a host no socket is made; socket stays null, so a later call can try again once
        // the settings are filled.
        if (settings.CSNotificationServerHost == null || settings.CSNotificationServerHost.equals("")) {
            Log.w("ApplicationService", "No notification server host");
            return;
        }

        String protocol = settings.CSNotificationServerProtocol;
        // An empty or null protocol becomes http. A port of 0 or less is left out of the address,
        // so the scheme's default port applies.
        if (protocol == null || protocol.equals("")) {
            protocol = "http";
        }
        String url = protocol + "://" + settings.CSNotificationServerHost;
        if (settings.CSNotificationServerPort > 0) {
            url += ":" + settings.CSNotificationServerPort;
        }

        try {
            IO.Options options = new IO.Options();
            // forceNew gives this service its own connection instead of a shared one. With
            // reconnection on, dropped connections are retried, and that fires the connect and
            // disconnect listeners again.
            options.forceNew = true;
            options.reconnection = true;
            socket = IO.socket(url, options);
        } catch (Exception e) {
            // A malformed address leaves socket null, so a later call can retry.
            Log.w("ApplicationService", "Invalid notification server address " + url);
            socket = null;
            return;
        }

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SNotificationManager.getInstance().notificationManagerDidConnect(ApplicationService.this);
                    }
                });
            }
        });

        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SNotificationManager.getInstance().notificationManagerDidDisconect();
                    }
                });
            }
        });

        socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // args is final so the posted Runnable can still read it after call returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // One event can carry several arguments. Each is handed on, a JSONObject
                        // as it is and anything else as its string form; null arguments are
                        // dropped.
                        for (Object message : args) {
                            if (message instanceof JSONObject) {
                                SNotificationManager.getInstance().handleSocketMessage((JSONObject) message);
                            } else if (message != null) {
                                SNotificationManager.getInstance().handleSocketMessage(message.toString());
                            }
                        }
                    }
                });
            }
        });

        // Listeners are attached before connect so that the first connect event is not missed.
        socket.connect();
    }

    public void stopSocketIO() {
        if (socket != null) {
            // All listeners are removed first, so this socket sends no further events to the
            // managers once stop has begun.
            socket.off();
            socket.disconnect();
            // Cleared so that startSocketIO can build a fresh connection later.
            socket = null;
            // The disconnect event is no longer listened to, so the manager is told here
            SNotificationManager.getInstance().notificationManagerDidDisconect();
        }
    }
}
