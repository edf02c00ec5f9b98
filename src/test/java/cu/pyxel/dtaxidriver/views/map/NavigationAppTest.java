/*
 * Robolectric tests of how the inbox's locate button hands a demand's route to an outside
 * navigation app. setUp starts the backend and the broker, prepares and signs in the app, grants
 * location permissions and simulates a fixed GPS position. tearDown closes the inbox and stops the
 * backend. A test installs zero or one fake navigation app with install, opens the inbox with
 * openInbox, then calls locate with a demand id and a chooser position, and checks the started
 * Intent's data string, action or extras. Chooser positions 0, 1 and 2 follow the order the
 * chooser lists its three apps, and a stored preference skips the chooser entirely.
 */
package cu.pyxel.dtaxidriver.views.map;

import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.ACCEPTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.views.demand.InboxScreen;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The route handed to a navigation app when the driver locates a demand from the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class NavigationAppTest {

    /**
     * Package name of one navigation app; it also prefixes the route action the test expects,
     * giving MAPS_ME + ".action.BUILD_ROUTE".
     */
    private static final String MAPS_ME = "com.mapswithme.maps.pro";

    private BackendServer backend;
    private DtaxiDriver app;
    private InboxScreen screen;

    @Before
    public void setUp() throws Exception {
        // The returned server is kept so tests can edit its store before the inbox loads and so
        // tearDown can stop it.
        backend = TestEnvironment.startBackend();
        TestEnvironment.startBroker();
        app = TestEnvironment.prepareApp();
        TestEnvironment.signIn(app, "carlos", "carlos123");
        // Both location permissions are granted before the position is simulated, so the app can
        // read it when the side menu looks it up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.1136279);
        here.setLongitude(-82.3666279);
        // This position is the route's start. The Maps.me extras carry it unrounded (23.1136279),
        // while the URL-based routes round it to five decimals (23.11363).
        shadowOf((LocationManager) app.getSystemService(DtaxiDriver.LOCATION_SERVICE)).simulateLocation(here);
    }

    @After
    public void tearDown() {
        // screen stays null when a test fails before openInbox assigns it, and close would then
        // throw.
        if (screen != null)
            screen.close();
        backend.stop();
    }

    /** The host's part: the package manager knows the app, with the activity its intents reach. */
    private void install(String packageName, String scheme) {
        // The activity is named packageName + ".MainActivity", so the shadow package manager
        // resolves the app as present.
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // With a null scheme only the activity is registered. The Maps.me and Magic Earth tests
        // pass null, so their intents are started without any data-scheme filter matching.
        if (scheme != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }

    /** Opens the inbox; the driver then opens the side menu, which looks up his position. */
    private void openInbox() throws Exception {
        // Keeps the opened screen in the field so locate can reach its rows and tearDown can close
        // it.
        screen = InboxScreen.open(app, 4);
        DrawerLayout drawer = screen.activity.findViewById(R.id.activity_navigation_drawer_root_drawer);
        // Closing first, without animation, means the following open is always a change from the
        // closed state, so the menu's open handling, which looks up the position, runs.
        drawer.closeDrawer(Gravity.START, false);
        drawer.openDrawer(Gravity.START, false);
    }

    /** Taps the row's locate button and, when the chooser asks, picks the app at the position. */
    private Intent locate(String id, int choice) {
        // Clears earlier starts so the returned Intent comes from this tap, not from an earlier
        // locate in the same test.
        shadowOf(app).clearNextStartedActivities();
        // The inbox fills its rows asynchronously, so the test waits for the row in the accepted
        // page before tapping it.
        TestEnvironment.await(() -> screen.row(ACCEPTED, id) != null);
        screen.row(ACCEPTED, id).mMapButton.performClick();
        // The condition is already true. The wait sits between the tap and the chooser lookup so
        // the tap's follow-up work gets its turn first.
        TestEnvironment.await(() -> true);
        if (choice >= 0)
            InboxScreen.chooser().getListView().performItemClick(null, choice, choice);
        // Returns null when nothing was started, for example while the chooser is still waiting or
        // when the chosen app is missing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutAPreferredAppTheChooserIsOffered() throws Exception {
        openInbox();

        // With no preference and choice -1, the tap starts nothing and leaves the chooser showing.
        assertNull(locate("d1-started", -1));
        AlertDialog chooser = InboxScreen.chooser();
        // The chooser has three entries, and their order fixes the indices the other tests pass to
        // locate: 0, 1 and 2.
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        assertEquals("OsmAnd", chooser.getListView().getAdapter().getItem(0));
        assertEquals("Maps.me", chooser.getListView().getAdapter().getItem(1));
        assertEquals("Magic Earth", chooser.getListView().getAdapter().getItem(2));
    }

    @Test
    public void osmAndRoutesFromHereToThePickupOrTheDestination() throws Exception {
        install("net.osmand", "osmand.api");
        // A latitude of 0.0 is how this test strips the pickup's coordinates from d1-accepted
        // before the inbox loads it.
        backend.store().demand("d1-accepted").originAddress.latitude = 0.0;
        openInbox();

        // As the test name states, a started demand is routed from the driver's position to the
        // pickup. Names are percent-encoded and coordinates appear as stored (23.1446, -82.3836).
        assertEquals("osmand.api://navigate?start_name=Mi%20posicion&start_lat=23.11363&start_lon=-82.36663"
                        + "&dest_name=Malec%C3%B3n%20y%20Calle%2023%2C%20Vedado&dest_lat=23.1446&dest_lon=-82.3836&profile=car&force=true",
                locate("d1-started", 0).getDataString());
        // An in-course demand is routed to its destination instead, again starting from the
        // rounded driver position.
        assertEquals("osmand.api://navigate?start_name=Mi%20posicion&start_lat=23.11363&start_lon=-82.36663"
                        + "&dest_name=Coppelia%2C%20Calle%2023%20y%20L%2C%20Vedado&dest_lat=23.14&dest_lon=-82.3821&profile=car&force=true",
                locate("d1-in-course", 0).getDataString());
        // Without the pickup's coordinates only the driver's position is shown.
        assertEquals("osmand.api://show_location?lat=23.11363&lon=-82.36663", locate("d1-accepted", 0).getDataString());
        // Likewise without a demand.
        new MapFragment(screen.activity, null, ((LocationManager) app.getSystemService(DtaxiDriver.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER)).startOsmandNavigation();
        assertEquals("osmand.api://show_location?lat=23.11363&lon=-82.36663", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapsMeBuildsTheRoute() throws Exception {
        // No scheme filter is registered: this route is handed over through an action and extras,
        // not a URI.
        install(MAPS_ME, null);
        openInbox();

        Intent started = locate("d1-started", 1);
        assertEquals(MAPS_ME + ".action.BUILD_ROUTE", started.getAction());
        assertEquals("Mi posicion", started.getStringExtra("saddr"));
        // The start coordinates arrive unrounded in double extras and match the simulated position
        // exactly (delta 0).
        assertEquals(23.1136279, started.getDoubleExtra("lat_from", 0), 0);
        assertEquals(-82.3666279, started.getDoubleExtra("lon_from", 0), 0);
        assertEquals("Malecón y Calle 23, Vedado", started.getStringExtra("daddr"));
        assertEquals(23.1446, started.getDoubleExtra("lat_to", 0), 0);
        assertEquals(-82.3836, started.getDoubleExtra("lon_to", 0), 0);
        assertEquals("vehicle", started.getStringExtra("router"));

        Intent inCourse = locate("d1-in-course", 1);
        assertEquals("Coppelia, Calle 23 y L, Vedado", inCourse.getStringExtra("daddr"));
        assertEquals(23.14, inCourse.getDoubleExtra("lat_to", 0), 0);

        // An accepted demand's route runs from the pickup to the destination.
        Intent accepted = locate("d1-accepted", 1);
        // Unlike started and in-course demands, the start here is the pickup's name and
        // coordinates, not the driver's position.
        assertEquals("Hotel Nacional, Calle 21 y O, Vedado", accepted.getStringExtra("saddr"));
        assertEquals(23.1436, accepted.getDoubleExtra("lat_from", 0), 0);
        assertEquals("Quinta Avenida y Calle 42, Miramar, Playa", accepted.getStringExtra("daddr"));
    }

    @Test
    public void magicEarthDrivesToThePickupOrTheDestination() throws Exception {
        // Installed without a scheme filter, yet the routes below are still started with data
        // URIs.
        install("com.generalmagic.magicearth", null);
        openInbox();

        // Only the target coordinates are sent; there is no start point or name, unlike the other
        // two apps.
        assertEquals("magicearth://?drive_to&lat=23.1446&lon=-82.3836", locate("d1-started", 2).getDataString());
        assertEquals("magicearth://?drive_to&lat=23.14&lon=-82.3821", locate("d1-in-course", 2).getDataString());

        // Stored as the preferred app, it is started without asking.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.sel_nav_app_key), app.getString(R.string.type_magic_earth)).commit();
        // Choice -1 skips the chooser; the Intent still starts because the stored preference
        // selects the app.
        assertEquals("magicearth://?drive_to&lat=23.14&lon=-82.3821", locate("d1-in-course", -1).getDataString());
    }

    @Test
    public void anAppNotInstalledOffersItsStorePage() throws Exception {
        openInbox();

        // Nothing is installed, so picking index 0 starts no activity and shows a dialog instead.
        assertNull(locate("d1-started", 0));
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Parece que no tienes OSMAND instalado.",
                ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Right after the positive button, once the main looper is idle, nothing has started yet:
        // the store page is opened after a delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Advancing the main looper clock by 1500 ms lets the delayed start run, so it is
        // scheduled no later than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://www.apklis.cu/es/application/net.osmand/3.3.7", store.getDataString());
    }

    @Test
    public void thePreferenceChosenInSettingsIsUsedWithoutAsking() throws Exception {
        install(MAPS_ME, null);
        openInbox();

        // The preference is set through the settings screen here, not written directly as in the
        // Magic Earth test.
        screen.activity.findViewById(R.id.activity_navigation_drawer_settings_tab).performClick();
        TestEnvironment.await(() -> screen.activity.findViewById(R.id.current_navigation_app) != null);
        TextView label = screen.activity.findViewById(R.id.current_navigation_app);
        label.performClick();
        // Index 1 picks the same app as in mapsMeBuildsTheRoute, and the label then names it.
        InboxScreen.chooser().getListView().performItemClick(null, 1, 1);
        assertEquals("Navegador preferido: Maps.me", label.getText().toString());

        // Keeps the current accepted page so the wait below can tell when returning to the demands
        // tab has replaced it.
        Object before = screen.page(ACCEPTED);
        screen.activity.findViewById(R.id.activity_navigation_drawer_demands_tab).performClick();
        // Waits for a new page with all four rows, so the tapped row belongs to the list built
        // after the preference changed.
        TestEnvironment.await(() -> screen.page(ACCEPTED) != before && screen.rows(ACCEPTED).size() == 4);
        // Choice -1: the preference chosen in settings starts the route action without the
        // chooser.
        assertEquals(MAPS_ME + ".action.BUILD_ROUTE", locate("d1-started", -1).getAction());
    }
}
