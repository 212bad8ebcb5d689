package driver.insoftdev.androidpassenger;

import android.content.Context;
import android.os.PowerManager;

import driver.insoftdev.androidpassenger.managers.AppSettings;

/**
 * Keeps the processor awake while the app runs, so the notification socket and the location
 * updates go on with the screen off. Needs the WAKE_LOCK permission.
 */
public class WakeLockManager {

    // --- Singleton

    private static WakeLockManager INSTANCE = new WakeLockManager();

    private WakeLockManager(){
        if(INSTANCE != null){
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static WakeLockManager getInstance(){
        return INSTANCE;
    }

    // --- VARS

    private PowerManager.WakeLock wakeLock;

    // --- METHODS

    /**
     * Needs AppSettings.initSettings to have run. The lock is made once and is not reference
     * counted, so a second call (the launcher activity created again) holds it only once.
     */
    public void initComponents() {
        if (wakeLock == null) {
            Context context = AppSettings.getDefaultContext().getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null)
                return;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "androidpassenger:WakeLockManager");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

}
