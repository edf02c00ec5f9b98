/*
 * Robolectric tests of the main screen for carlos (drv-1), who signs in through the real login
 * screen in setUp after location and storage permissions are granted and the network provider is
 * enabled. open registers the app's services and keeps the DtaxiLocationService. It then drives
 * the activity through create, start, postCreate and resume, lays the decor view out at 480x800
 * and only then makes it visible. until advances the main looper in half-second steps and draws a
 * frame at each step, within a 20-second wall-clock limit. Outcomes are read from carlos's Driver
 * record in the backend store, where the app's requests leave his state, position and version.
 * alert finds a showing dialog by its title or message.
 */
package cu.pyxel.dtaxidriver.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;
import com.suke.widget.SwitchButton;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.DtaxiLocationService;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.SubsService;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;
import cu.pyxel.dtaxidriver.views.demand.InboxViewpagerFragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen of a driver signed in from the login screen: drawer, availability switch,
 * update offer, close session and the location service it binds.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private BackendServer backend;
    private DtaxiDriver app;
    private ShadowLocationManager locations;
    /**
     * A live reference into the running backend's store; after the backend is restarted it has to
     * be fetched again from the new store.
     */
    private Store.Driver carlos;
    /**
     * The service instance registered in open; tests read its fields directly.
     */
    private DtaxiLocationService locationService;
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity main;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        app = TestEnvironment.prepareApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider starts enabled; one test turns it off to get the location-disabled
        // warning.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        carlos = backend.store().driver("drv-1");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText("carlos");
        ((EditText) login.findViewById(R.id.password)).setText("carlos123");
        login.findViewById(R.id.sign_in_button).performClick();
        // getNextStartedActivity consumes the login's next screen here, so later calls only see
        // what the tests themselves start.
        TestEnvironment.await(() -> shadowOf(app).getNextStartedActivity() != null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The server no longer has a started or in-course demand of carlos. */
    private void finishActiveDemands() {
        // With both demands finished on the server, carlos has no active demand, which is what
        // lets him become available.
        backend.store().demand("d1-started").state = "FINISHED";
        backend.store().demand("d1-in-course").state = "FINISHED";
    }

    /**
     * Both the wall-clock time and the elapsed-realtime clock are moved forward by secondsLater,
     * so a later fix is newer on both clocks. For example, 20 adds 20000 ms and 20000000000 ns;
     * the long literal keeps the nanosecond product from overflowing an int.
     */
    private static Location fix(double latitude, double longitude, long secondsLater) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis() + secondsLater * 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + secondsLater * 1000000000L);
        return location;
    }

    /**
     * Opens the main screen as a device does: its services bound, its first frame drawn before
     * their connections arrive.
     */
    private void open() throws Exception {
        // The services are registered before the activity is built, so its bindings can find them.
        locationService = (DtaxiLocationService) TestEnvironment.registerAppServices(app).get(DtaxiLocationService.class);
        controller = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(app, NavigationActivity.class)).create().start().postCreate(null).resume();
        View window = controller.get().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        // visible() only comes after the decor view has its 480x800 measure and layout.
        main = controller.visible().get();
    }

    /**
     * Lets time pass on the device's clock, half a second a step, drawing a frame of the screen
     * at each, until the condition holds.
     */
    private void until(BooleanSupplier condition) {
        // The limit is measured on the wall clock, while each step moves the looper's clock
        // forward by 500 ms. The 20 ms sleep gives other threads, such as network answers, time to
        // progress between steps.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Every step draws the whole window into a 480x800 bitmap, as a device would draw a
            // frame.
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private SwitchButton availability() {
        return main.findViewById(R.id.activity_navigation_switch_state);
    }

    private String stateText() {
        return ((TextView) main.findViewById(R.id.activity_navigation_demands_view_driver_state)).getText().toString();
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.activity_navigation_drawer_root_drawer);
    }

    /** The showing alert whose title or message is the text, or null. */
    private static AlertDialog alert(String text) {
        // String.valueOf turns a missing message or title into "null", so a dialog lacking one is
        // compared without an exception.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))))
                return (AlertDialog) dialog;
        return null;
    }

    private boolean available() {
        // Reads the server's record, not the switch on the screen.
        return "AVAILABLE".equals(carlos.state);
    }

    /** With no active demand and a known fix, the main screen opened and the driver available. */
    private void openAvailable() throws Exception {
        finishActiveDemands();
        // A GPS fix taken now at the coordinates that carlos's record is later expected to hold.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));
        open();
        until(this::available);
    }

    // ------------------------------------------------------------------------------ availability

    @Test
    public void bindingTheLocationServiceMakesTheDriverAvailableAtHisPosition() throws Exception {
        finishActiveDemands();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));

        open();
        // The drawer is open straight after open and must close once he is available.
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        until(() -> available() && !drawer().isDrawerOpen(GravityCompat.START));

        assertEquals(23.1436, carlos.latitude, 1e-6);
        assertEquals(-82.3812, carlos.longitude, 1e-6);
        assertTrue(availability().isChecked());
        assertEquals("Disponible", stateText());

        // Switching off must reach the server as NOAVAILABLE and show "No disponible".
        availability().toggle();
        until(() -> "NOAVAILABLE".equals(carlos.state));
        assertEquals("No disponible", stateText());
    }

    @Test
    public void aDriverWithAStartedOrInCourseDemandIsRefused() throws Exception {
        // His demands are on the device from an earlier session.
        TestEnvironment.Answer synced = new TestEnvironment.Answer();
        // Puts carlos's demands on the device first, including d1-started and d1-in-course, which
        // this test leaves active.
        ActionsCenter.getTheInstance(app).getDriverDemands(app, "carlos", synced, 310);
        assertNull(synced.await().error);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));

        open();
        // The refusal is a toast, and the switch is turned back off.
        until(() -> "No puede estar disponible si tiene tareas activas".equals(ShadowToast.getTextOfLatestToast())
                && !availability().isChecked());

        assertEquals("No disponible", stateText());
        assertEquals("NOAVAILABLE", carlos.state);
    }

    @Test
    public void withLocationOffOrUnknownTheDriverIsWarnedAndNotActivated() throws Exception {
        finishActiveDemands();
        // With the network provider off and no last known fix, both the location-disabled alert
        // and the activation-error alert appear.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        open();
        until(() -> alert(app.getString(R.string.location_service_disabled)) != null
                && alert(app.getString(R.string.activation_error)) != null);
        assertFalse(availability().isChecked());
        assertEquals("NOAVAILABLE", carlos.state);

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The provider is back on, but no fix was ever set, so resuming leads to the
        // unknown-location alert.
        controller.pause().resume();
        until(() -> alert("Tu localización es desconocida, intentalo mas tarde") != null);
    }

    @Test
    public void networkFailuresAreRetriedThenTheNoConnectionDialogOffersAnotherTry() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));
        // The backend is stopped before the screen opens, so its first requests fail.
        backend.stop();

        open();
        until(() -> alert("Parece que no tienes conexión") != null);

        backend = TestEnvironment.startBackend();
        // The restarted backend has a new store, so carlos is re-read from it.
        carlos = backend.store().driver("drv-1");
        alert("Parece que no tienes conexión").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(this::available);
        assertEquals(23.1436, carlos.latitude, 1e-6);
    }

    @Test
    public void afterAFailedDeactivationTheDialogsRetryDeactivates() throws Exception {
        openAvailable();
        backend.stop();

        availability().toggle();
        until(() -> alert("Parece que no tienes conexión") != null);
        backend = TestEnvironment.startBackend();
        carlos = backend.store().driver("drv-1");
        // The new store's carlos is set AVAILABLE so that the retried deactivation has a state to
        // change.
        carlos.state = "AVAILABLE";
        alert("Parece que no tienes conexión").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "NOAVAILABLE".equals(carlos.state));
    }

    @Test
    public void whileAvailableEachNewFixIsSentAndWhileUnavailableNone() throws Exception {
        openAvailable();

        // A fix 20 seconds later, at a new place, must reach the server while he is available.
        locations.simulateLocation(fix(23.1223, -82.3859, 20));
        until(() -> Math.abs(carlos.latitude - 23.1223) < 1e-6);

        // The back office takes him out of service; finishing a trip (action 5) re-checks it.
        carlos.state = "NOAVAILABLE";
        main.doAction(5, null);
        until(() -> !availability().isChecked());
        // Along with the switch, the service's own available flag is cleared.
        assertFalse(locationService.available);

        // A fix 40 seconds later is not taken: both the service's current fix and the server's
        // position stay at the 20-second one.
        locations.simulateLocation(fix(23.1446, -82.3836, 40));
        TestEnvironment.await(() -> true);
        assertEquals(23.1223, locationService.currLocation.getLatitude(), 1e-6);
        assertEquals(23.1223, carlos.latitude, 1e-6);
    }

    @Test
    public void aDestroyedLocationServiceSendsNoMoreFixes() throws Exception {
        openAvailable();

        Location sent = locationService.currLocation;
        controller.pause().stop().destroy();
        // The activity is torn down, and the service's onDestroy is called directly, before a new
        // fix is simulated.
        locationService.onDestroy();
        locations.simulateLocation(fix(23.1223, -82.3859, 20));
        TestEnvironment.await(() -> true);
        // assertSame checks that the very same Location object is still current, not just one with
        // equal coordinates.
        assertSame(sent, locationService.currLocation);
    }

    // ------------------------------------------------------------------------------ updates

    @Test
    public void aNewerApkOnTheServerOffersItsDownload() throws Exception {
        backend.store().publishApk(2, "1.1");

        open();
        until(() -> alert("Nueva versión disponible") != null);
        alert("Nueva versión disponible").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the started intent in place, so getNextStartedActivity below can take it.
        TestEnvironment.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Accepting the offer opens a VIEW intent on BASE_URL followed by "/rest/apk/driver".
        assertEquals(DtaxiDriver.BASE_URL + "/rest/apk/driver", browser.getDataString());
    }

    @Test
    public void theSameVersionOnTheServerOffersNothingAndIsReported() throws Exception {
        finishActiveDemands();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));

        open();
        // The app's version reaches carlos's record as "1.0", and no update alert is shown.
        until(() -> available() && "1.0".equals(carlos.version));

        assertNull(alert("Nueva versión disponible"));
    }

    // ------------------------------------------------------------------------------ session and drawer

    @Test
    public void closingTheSessionMakesTheDriverUnavailableAndLeadsToLogin() throws Exception {
        openAvailable();

        main.findViewById(R.id.activity_navigation_view_close_session).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first click shows the dialog; cancel closes it and leaves the screen running.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_session_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.activity_navigation_view_close_session).performClick();
        dialog.findViewById(R.id.close_session_dialog_accept).performClick();
        until(() -> "NOAVAILABLE".equals(carlos.state));

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The variables are reloaded from storage first, so the check reads what was saved rather
        // than what was held in memory.
        Variables.getTheInstance().loadVariables(app);
        assertFalse(Variables.getTheInstance().isUserLogged());
    }

    @Test
    public void theDrawerShowsTheDriverAndLeadsToEachScreen() throws Exception {
        openAvailable();

        assertEquals("Carlos Pérez Rodríguez", ((TextView) main.findViewById(R.id.activity_navigation_view_user_name)).getText());
        ImageView image = main.findViewById(R.id.activity_navigation_view_profile_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Parallel arrays of seven: clicking entries[i] must put screens[i] in the root frame and
        // set titles[i] as the title. Four of the entries lead to Settings.
        int[] entries = {R.id.navigation_drawer_chat_tab, R.id.navigation_drawer_demands_tab,
                R.id.activity_navigation_drawer_settings_tab, R.id.navigation_drawer_my_profile_tab,
                R.id.activity_navigation_view_profile_image, R.id.activity_navigation_view_user_name,
                R.id.activity_navigation_drawer_demands_tab};
        Class<?>[] screens = {ChatListFragment.class, LostObjectFragment.class, Settings.class, Settings.class,
                Settings.class, Settings.class, InboxViewpagerFragment.class};
        String settings = app.getString(R.string.configuracion);
        String[] titles = {"Chat", "Objetos Perdidos", settings, settings, settings, settings, "Bandeja de Entrada"};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            TestEnvironment.await(() -> true);
            // Waits until no dialog is showing before reading the fragment and the title.
            until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
            assertSame(screens[i], main.getSupportFragmentManager()
                    .findFragmentById(R.id.activity_navigation_drawer_root_frame).getClass());
            assertEquals(titles[i], main.getTitle());
        }
        // After the last entry, the inbox, the tabs are visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_navigation_tabs).getVisibility());
    }

    @Test
    public void backClosesTheDrawerAndTwoPressesWithinTwoSecondsLeave() throws Exception {
        finishActiveDemands();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.1436, -82.3812, 0));
        open();
        until(() -> available() && !drawer().isDrawerOpen(GravityCompat.START));
        drawer().openDrawer(GravityCompat.START);
        until(() -> drawer().isDrawerOpen(GravityCompat.START));
        DatabaseDriverHandler database = DatabaseDriverHandler.getTheInstance(app);

        // With the drawer open, back only closes the drawer.
        main.onBackPressed();
        until(() -> !drawer().isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // After 2100 ms, more than the two-second window, the toast has been shown and the next
        // press counts as a first press again, so the screen does not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(app.getString(R.string.message_double_back_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // A second press right after the previous one finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(SubsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A different database handler instance afterwards shows that leaving replaced the earlier
        // one.
        assertNotSame(database, DatabaseDriverHandler.getTheInstance(app));
        until(() -> "NOAVAILABLE".equals(carlos.state));
    }
}
