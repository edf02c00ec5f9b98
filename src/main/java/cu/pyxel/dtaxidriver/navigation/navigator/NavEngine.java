package cu.pyxel.dtaxidriver.navigation.navigator;

import android.location.Location;

/**
 * Keeps the driver's last known position for the navigation started from the app.
 */
public class NavEngine {

    private static NavEngine theInstance;

    private Location mPosition;

    /**
     * Created on first call and kept for the life of the process.
     */
    public static NavEngine getTheInstance() {
        if (theInstance == null)
            theInstance = new NavEngine();
        return theInstance;
    }

    public void updatePosition(Location location) {
        // Each call replaces the previous position; null is stored as given.
        mPosition = location;
    }
}
