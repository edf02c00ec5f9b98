/*
 * Starts SplashActivity under Robolectric with different granted permissions and session states,
 * and checks which screen it launches next. Setup starts the backend and prepares the app, and
 * teardown stops the backend. nextScreenFromSplash builds the splash and advances the clock until
 * an activity is started. The session test then builds the started NavigationActivity and checks
 * its three inbox tabs.
 */
package cu.pyxel.dtaxidriver.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the splash asks for what is denied, then leads to the login or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Granting all seven lets the splash skip the permission screen, as the login and session
     * tests rely on.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS};

    private BackendServer backend;
    private DtaxiDriver app;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        app = TestEnvironment.prepareApp();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Runs up to 20 rounds of one simulated second each, stopping once an activity is queued; peek
     * leaves it queued for the final get, which returns null if nothing started within 20 seconds.
     */
    private Intent nextScreenFromSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        for (int i = 0; i < 20 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestEnvironment.await(() -> true);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void deniedPermissionsAreAskedFor() {
        // With only fine location granted, the permission screen's list must include camera but
        // leave out the granted permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent next = nextScreenFromSplash();

        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringArrayListExtra("permissions").contains(Manifest.permission.CAMERA));
        assertTrue(!next.getStringArrayListExtra("permissions").contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void withoutASessionTheLoginScreenFollows() {
        // All permissions granted and no sign-in, so the splash must go to LoginActivity.
        shadowOf(app).grantPermissions(PERMISSIONS);

        assertEquals(LoginActivity.class.getName(), nextScreenFromSplash().getComponent().getClassName());
    }

    @Test
    public void aSessionWithItsAccountLeadsToTheInbox() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Signing in before the splash starts makes it find a session and open the main screen.
        TestEnvironment.signIn(app, "carlos", "carlos123");

        Intent next = nextScreenFromSplash();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());

        // Services are registered before building the main screen, as in SettingsTest's setup,
        // then the tabs are read once pending work settles.
        TestEnvironment.registerAppServices(app);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        TestEnvironment.await(() -> true);
        TabLayout tabs = main.findViewById(R.id.activity_navigation_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Pendientes", tabs.getTabAt(0).getText());
        assertEquals("Aceptadas", tabs.getTabAt(1).getText());
        assertEquals("Finalizadas", tabs.getTabAt(2).getText());
    }
}
