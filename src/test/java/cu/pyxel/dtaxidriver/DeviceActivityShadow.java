package cu.pyxel.dtaxidriver;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * On a device nothing of an app's activities runs once its process has ended. Here the activities
 * of earlier tests live on, and a late answer to one of their requests comes back to them through
 * runOnUiThread while a later test runs; the activities TestEnvironment.stopAppServices ends run
 * nothing more.
 */
@Implements(Activity.class)
public class DeviceActivityShadow extends ShadowActivity {

    /** The activities of the app processes that have ended. */
    static final Set<Activity> ended = new HashSet<>();

    @Implementation
    @Override
    protected void runOnUiThread(Runnable action) {
        // An ended activity's action is dropped silently; only runOnUiThread is filtered.
        if (!ended.contains(realActivity))
            super.runOnUiThread(action);
    }
}
