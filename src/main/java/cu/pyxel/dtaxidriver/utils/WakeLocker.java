package cu.pyxel.dtaxidriver.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device up for the alarm and urgent demand screens.
 */
public abstract class WakeLocker {

    private static final long WAKE_TIME = 60 * 1000L;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Turns the screen on for a minute; a new call replaces the previous lock.
     */
    public static void acquire(Context context) {
        // The previous lock is released first, so at most one is held.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only keeping it on.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dtaxidriver:wakelock");
        // With a timeout the lock releases itself after 60,000 ms, so no release call is needed.
        wakeLock.acquire(WAKE_TIME);
    }
}
