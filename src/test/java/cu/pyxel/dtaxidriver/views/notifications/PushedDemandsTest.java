/*
 * Robolectric tests of the messages the backend publishes to the driver topic drv-2, and of what
 * the app does with them: urgent demand screens, alerts, notifications, local rows, alarms and
 * alarm screens. setUp signs in, synchronizes demands into the local database, installs device
 * sounds and records every MediaPlayer the app creates. tearDown stops the app services and the
 * backend. Tests either open the main screen with openMainScreen or only register the services,
 * then call push, which serializes the backend store's current view of a demand, and wait for the
 * outcome through started, alert, chooser or demandAlarms. The backend store is both the source of
 * pushed data and the place where accepted, declined and started states are checked.
 */
package cu.pyxel.dtaxidriver.views.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;
import com.google.gson.Gson;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.TestEnvironment.Answer;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.views.LostObjectFragment;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * What the backend pushes over MQTT to maria (drv-2), the urgent and alarm screens it leads to,
 * and the alarms restored after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class PushedDemandsTest {

    private BackendServer backend;
    private DtaxiDriver app;
    /**
     * Returned by signIn. Tests use it to set demand alarms the way the app would.
     */
    private ActionsCenter actions;
    private Map<Class<?>, Service> services;
    private ActivityController<NavigationActivity> main;
    /**
     * Filled by the MediaPlayer create listener, so players.get(0) is the first sound the app
     * started, and an empty list means none was created.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        TestEnvironment.startBroker();
        app = TestEnvironment.prepareApp();
        actions = TestEnvironment.signIn(app, "maria", "maria123");
        Answer sync = new Answer();
        // Loads the driver's demands into the local database, so lookups such as findAsEntity(app,
        // "d2-accepted") find rows. The wait below keeps every test from starting before this
        // finishes.
        actions.synchronizeDemands(app, "maria", sync, 0);
        sync.await();
        TestEnvironment.installDeviceSounds(app);
        // Registered after the device sounds are installed, so only players created during the
        // test itself are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        TestEnvironment.stopAppServices();
        backend.stop();
    }

    /** The main screen up, with its services bound and connected to the broker. */
    private NavigationActivity openMainScreen() throws Exception {
        // Services are registered before the activity is built, so the activity can bind to them
        // during setup.
        services = TestEnvironment.registerAppServices(app);
        main = Robolectric.buildActivity(NavigationActivity.class, new Intent(app, NavigationActivity.class)).setup();
        // Pushes are published only after this wait, once the app's MQTT client is connected.
        TestEnvironment.awaitMqttConnected(app, services);
        return main.get();
    }

    /** Publishes to the driver's topic a message of the type for the demand as the server has it. */
    private void push(String type, String demandId) throws Exception {
        // Every value is read from the backend store when push is called, so a test edits the
        // store (price, date, coordinates) and then pushes to send the change.
        Store store = backend.store();
        Store.Demand d = store.demand(demandId);
        Store.Client c = store.client(d.clientId);
        Map<String, Object> demand = new LinkedHashMap<>();
        demand.put("_id", d.id);
        // The date goes out as a string in the store's own format, not as a number.
        demand.put("date", Store.DATE_FORMAT.format(d.date));
        demand.put("state", d.state);
        demand.put("annotation", d.annotation);
        demand.put("price", d.price);
        demand.put("canceledType", d.canceledType);
        demand.put("client", map("_id", c.id, "fullname", c.fullname, "phone", c.phone));
        demand.put("originAddress", map("addressText", d.originAddress.addressText, "latitude", d.originAddress.latitude, "longitude", d.originAddress.longitude));
        demand.put("destinationAddress", map("addressText", d.destinationAddress.addressText, "latitude", d.destinationAddress.latitude, "longitude", d.destinationAddress.longitude));
        // LinkedHashMap keeps the key order in the JSON. By default Gson leaves out keys whose
        // value is null, such as an empty annotation or canceledType.
        TestEnvironment.publish("drv-2", new Gson().toJson(map("type", type, "demand", demand)));
    }

    /**
     * Takes alternating keys and values, so map("a", 1, "b", 2) gives {a=1, b=2} in that order. An
     * odd count throws ArrayIndexOutOfBounds, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The screen the app started, once it asks for it, launched as the system does. */
    private <T extends android.app.Activity> ActivityController<T> started(Class<T> type) {
        // Peek waits without consuming the Intent; the get below then removes it, so the next call
        // sees the following start.
        TestEnvironment.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails the test if the app started some other screen first.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the app's own Intent, so it
        // reads the same extras it would on a device.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The showing alert whose message holds the text, once there is one. */
    private static AlertDialog alert(String part) {
        // Polls because the alert appears only after the pushed message has been handled.
        TestEnvironment.await(() -> findAlert(part) != null);
        return findAlert(part);
    }

    private static AlertDialog findAlert(String part) {
        // Only platform AlertDialogs that are still showing count. String.valueOf turns a null
        // message into "null", so a dialog without a message is skipped instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(part))
                return (AlertDialog) dialog;
        return null;
    }

    /** The navigation app chooser the main screen opens to hand the route over. */
    private static android.support.v7.app.AlertDialog chooser() {
        // Waits until a support-library AlertDialog is showing, then returns the first
        // support-library AlertDialog in the shown-dialogs list.
        TestEnvironment.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.support.v7.app.AlertDialog && d.isShowing()));
        return (android.support.v7.app.AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.support.v7.app.AlertDialog).findFirst().get();
    }

    /** The alarms set to open AlarmReceiverActivity (paho's keep-alive alarms aside). */
    private List<ShadowAlarmManager.ScheduledAlarm> demandAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A null operation (a listener alarm) is skipped. Only activity PendingIntents aimed at
        // AlarmReceiverActivity are kept, which excludes the MQTT keep-alive alarms.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null && shadowOf(a.operation).isActivityIntent()
                && AlarmReceiverActivity.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewDemandRingsWithItsCountdownAndAcceptingStartsItAndHandsTheRouteOver() throws Exception {
        openMainScreen();
        push("NEW_DEMAND", "offer-pending");
        // The main screen is paused and stopped after the push, and the urgent screen is then
        // launched on its own.
        main.pause().stop();
        ActivityController<UrgentDemandActivity> urgent = started(UrgentDemandActivity.class);

        assertEquals("Ana Martínez López", text(urgent.get(), R.id.client_name));
        assertEquals("Hotel Nacional, Calle 21 y O, Vedado", text(urgent.get(), R.id.departure));
        assertEquals("Aeropuerto José Martí, Terminal 3, Boyeros", text(urgent.get(), R.id.arrival));
        assertEquals(View.VISIBLE, urgent.get().findViewById(R.id.progress_bar).getVisibility());
        // The new demand rings with the first player the app created.
        assertTrue(players.get(0).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after launch the countdown shows 29.
        assertEquals("29", text(urgent.get(), R.id.progress_text));

        urgent.get().findViewById(R.id.accept_demand).performClick();
        TestEnvironment.await(() -> urgent.get().isFinishing());
        // Accepting is checked on the backend: the offer is now STARTED and belongs to drv-2.
        assertEquals("STARTED", backend.store().demand("offer-pending").state);
        assertEquals("drv-2", backend.store().demand("offer-pending").driverId);
        urgent.pause().stop().destroy();
        // Destroying the urgent screen leaves the ringing player stopped.
        assertFalse(players.get(0).isPlaying());

        main.restart().start().resume();
        // After the urgent screen closes, bringing the main screen back opens the navigation
        // chooser, and its first entry is the osman_app string.
        assertEquals(app.getString(R.string.osman_app), chooser().getListView().getAdapter().getItem(0));
    }

    @Test
    public void declineSendsTheRefusalAndCloses() throws Exception {
        // The token is read before the services start, so the wait below can see it replaced.
        String signedIn = AccountHandler.getAccountInfo(app, "maria").applicationToken;
        openMainScreen();
        // The subscription service renewed the session's token on connecting.
        TestEnvironment.await(() -> !signedIn.equals(AccountHandler.getAccountInfo(app, "maria").applicationToken));
        push("NEW_DEMAND", "offer-pending");
        ActivityController<UrgentDemandActivity> urgent = started(UrgentDemandActivity.class);

        urgent.get().findViewById(R.id.decline_demand).performClick();
        TestEnvironment.await(() -> urgent.get().isFinishing());
        // A decline is recorded in the driver's declined list, while the demand itself stays
        // PENDING on the backend.
        assertTrue(backend.store().driverById("drv-2").declined.contains("offer-pending"));
        assertEquals("PENDING", backend.store().demand("offer-pending").state);
    }

    @Test
    public void theCountdownClosesTheScreenAtZero() throws Exception {
        openMainScreen();
        push("NEW_DEMAND", "offer-sended");
        ActivityController<UrgentDemandActivity> urgent = started(UrgentDemandActivity.class);

        // 29 seconds in, the screen is still open; by 32 seconds (29 + 3) it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(urgent.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(urgent.get().isFinishing());
        // The timeout only closes the screen: the backend state stays SENDED.
        assertEquals("SENDED", backend.store().demand("offer-sended").state);
    }

    @Test
    public void anAssignedDemandHasNoCountdownRefusesBackAndAcceptingAcceptsIt() throws Exception {
        openMainScreen();
        push("DEMAND_ASSIGNED", "d2-assigned");
        ActivityController<UrgentDemandActivity> urgent = started(UrgentDemandActivity.class);

        // An assigned demand has no countdown bar. No player is created either, so nothing rings.
        assertEquals(View.INVISIBLE, urgent.get().findViewById(R.id.progress_bar).getVisibility());
        assertFalse(urgent.get().findViewById(R.id.decline_demand).isEnabled());
        assertTrue(players.isEmpty());
        // Back is refused while decline is disabled: the screen stays open and a toast explains
        // why.
        urgent.get().onBackPressed();
        TestEnvironment.await(() -> true);
        assertFalse(urgent.get().isFinishing());
        assertEquals("No puede rechazar este viaje", ShadowToast.getTextOfLatestToast());

        urgent.get().findViewById(R.id.accept_demand).performClick();
        TestEnvironment.await(() -> urgent.get().isFinishing());
        // The backend has ACCEPTED while the local row still reads ASSIGNED, so accepting does not
        // rewrite the stored state.
        assertEquals("ACCEPTED", backend.store().demand("d2-assigned").state);
        assertEquals("ASSIGNED", DemandEntity.mSqlManager.findAsEntity(app, "d2-assigned").getState());
    }

    @Test
    public void anUpdateChangesTheRowAndTellsOfAChangedRouteOrTime() throws Exception {
        openMainScreen();
        Store.Demand demand = backend.store().demand("d2-accepted");

        // Only the price changes, so the local row updates without any alert.
        demand.price = 30.0;
        push("DEMAND_UPDATED", "d2-accepted");
        TestEnvironment.await(() -> DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted").getPrice() == 30.0);
        assertNull(findAlert("El viaje planificado"));

        // Moving the destination raises the route-changed alert. It is dismissed so the date check
        // below finds only its own alert.
        demand.destinationAddress.latitude = 23.05;
        push("DEMAND_UPDATED", "d2-accepted");
        alert(" ha cambiado el recorrido").dismiss();
        assertEquals(23.05, DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted").getFinishLatitude(), 0);

        long before = DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted").getDate();
        // Adding 3600 seconds to the date moves the stored date by 3,600,000, so local dates are
        // kept in milliseconds.
        demand.date = demand.date.plusSeconds(3600);
        push("DEMAND_UPDATED", "d2-accepted");
        alert(" ha sido cambiado para las ");
        assertEquals(before + 3600000, DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted").getDate());
    }

    @Test
    public void anUpdateWhileTheMainScreenIsNotBoundIsNotified() throws Exception {
        // Only the services run; no activity is bound, so the update becomes a notification
        // instead of an alert.
        services = TestEnvironment.registerAppServices(app);
        TestEnvironment.awaitMqttConnected(app, services);
        backend.store().demand("d2-accepted").date = backend.store().demand("d2-accepted").date.plusSeconds(600);

        push("DEMAND_UPDATED", "d2-accepted");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestEnvironment.await(() -> shadowOf(notifications).size() == 1);
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains(" ha sido cambiado para las "));
    }

    @Test
    public void whileTheMainScreenIsNotBoundACancellationRemovesTheRowAndItsAlarmAndALostObjectIsNotified() throws Exception {
        services = TestEnvironment.registerAppServices(app);
        TestEnvironment.awaitMqttConnected(app, services);
        // Sets an alarm on the stored row with the value 15, and the wait confirms one
        // AlarmReceiverActivity alarm exists before the cancellation.
        actions.setAlarmForDemand(DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted"), 15, app, null);
        TestEnvironment.await(() -> demandAlarms().size() == 1);

        push("DEMAND_CANCELED", "d2-accepted");
        // The cancellation deletes the local row even with no screen bound, and also removes the
        // demand alarm.
        TestEnvironment.await(() -> DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted") == null);
        assertTrue(demandAlarms().isEmpty());

        push("DEMAND_LOST_FOUND", "d2-finished");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification's text, because the lost-object notice arrives after
        // the cancellation has been handled.
        TestEnvironment.await(() -> shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString().contains(" ha registrado un objeto perdido"));
    }

    @Test
    public void pushesStillArriveAfterTheConnectionDropsAndComesBack() throws Exception {
        openMainScreen();
        // Pushed after the drop, the message must still reach the app once it reconnects, or
        // started times out.
        TestEnvironment.dropMqttConnection(app, services);

        push("NEW_DEMAND", "offer-pending");
        started(UrgentDemandActivity.class);
    }

    @Test
    public void aCancellationRemovesTheRowAndItsAlarm() throws Exception {
        openMainScreen();
        actions.setAlarmForDemand(DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted"), 15, app, null);
        TestEnvironment.await(() -> demandAlarms().size() == 1);

        push("DEMAND_CANCELED", "d2-accepted");
        // With the main screen bound, the cancellation shows an alert and also deletes the row and
        // its alarm.
        alert(" ha sido cancelado");
        assertNull(DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted"));
        assertTrue(demandAlarms().isEmpty());
    }

    @Test
    public void aLostObjectOffersToCallTheClientOrSeeTheDetails() throws Exception {
        NavigationActivity screen = openMainScreen();
        // CALL_PHONE is granted so the positive button starts a direct call Intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        String message = "El cliente Jorge Fernández Ruiz ha registrado un objeto perdido en el viaje realizado el dia ";

        push("DEMAND_LOST_FOUND", "d2-finished");
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnvironment.await(() -> true);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone of the demand's client, as the backend store has it.
        assertEquals("tel:+53 55678901", call.getDataString());

        // The same message is pushed again, because the first alert was closed by its positive
        // button.
        push("DEMAND_LOST_FOUND", "d2-finished");
        alert(message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnvironment.await(() -> true);
        // The negative button opens the lost-object details inside the main screen.
        assertTrue(screen.mCurrentFragment instanceof LostObjectFragment);
    }

    /** The alarm set on d2-accepted, fired as the system fires it: its screen launched. */
    private ActivityController<AlarmReceiverActivity> firedAlarm() {
        actions.setAlarmForDemand(DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted"), 15, app, null);
        TestEnvironment.await(() -> demandAlarms().size() == 1);
        // Builds AlarmReceiverActivity from the Intent saved in the alarm's PendingIntent, as the
        // system would launch it when the alarm fires.
        return Robolectric.buildActivity(AlarmReceiverActivity.class, shadowOf(demandAlarms().get(0).operation).getSavedIntent()).setup();
    }

    private long startsOf(String demandId) {
        // Counts backend traces with the action "Comenzar viaje" for this demand. A count of 1
        // shows the demand was started once, not once per trigger.
        return backend.store().traces().stream().filter(t -> "Comenzar viaje".equals(t.action) && demandId.equals(t.demandId)).count();
    }

    @Test
    public void theAlarmScreenStartsItsDemandOnceAndTheMainScreenHandsTheRouteOver() throws Exception {
        openMainScreen();
        // The main screen is stopped, so the alarm screen runs alone and the route is handed over
        // only when the main screen returns.
        main.pause().stop();
        ActivityController<AlarmReceiverActivity> alarm = firedAlarm();

        assertEquals("Pedro Sánchez Mora", text(alarm.get(), R.id.name_client));
        assertEquals("Coppelia, Calle 23 y L, Vedado", text(alarm.get(), R.id.departure));
        assertFalse(text(alarm.get(), R.id.date).isEmpty());
        assertTrue(players.get(0).isPlaying());

        alarm.get().findViewById(R.id.accept_demand).performClick();
        // Pausing also starts the demand (see leavingTheAlarmScreenAlsoStartsTheDemand), so
        // accepting and then pausing must still log a single start.
        alarm.pause();
        TestEnvironment.await(() -> alarm.get().isFinishing());
        alarm.stop().destroy();
        assertFalse(players.get(0).isPlaying());
        assertEquals("STARTED", backend.store().demand("d2-accepted").state);
        TestEnvironment.await(() -> true);
        assertEquals(1, startsOf("d2-accepted"));

        main.restart().start().resume();
        assertEquals(app.getString(R.string.osman_app), chooser().getListView().getAdapter().getItem(0));
    }

    @Test
    public void leavingTheAlarmScreenAlsoStartsTheDemand() throws Exception {
        ActivityController<AlarmReceiverActivity> alarm = firedAlarm();

        // Only pausing, with no button pressed, is enough to start the demand.
        alarm.pause();
        TestEnvironment.await(() -> alarm.get().isFinishing());
        assertEquals("STARTED", backend.store().demand("d2-accepted").state);
        assertEquals(1, startsOf("d2-accepted"));
    }

    @Test
    public void aPrepareRefusedWithACodeIsShown() throws Exception {
        ActivityController<AlarmReceiverActivity> alarm = firedAlarm();

        // An error with code 2 on the prepare-demand operation shows the demandNotExistOnDatabase
        // toast.
        alarm.get().onWsError(null, 2, null, app.getResources().getInteger(R.integer.ws_operation_prepare_demand));
        assertEquals(app.getString(R.string.demandNotExistOnDatabase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootRestoresTheAlarmsOfStoredDemands() throws Exception {
        DemandEntity stored = DemandEntity.mSqlManager.findAsEntity(app, "d2-accepted");
        // Gives the stored row an alarm value of 20 before the boot broadcasts read it back.
        stored.setAlarm(20);
        DemandEntity.mSqlManager.update(app, stored);

        // With external storage unmounted, the boot broadcast schedules nothing and leaves the
        // backend's alarmTimeBefore null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The await below has a condition that is already true, so this sleep is what gives the
        // broadcast's work time to run before the absence is asserted.
        Thread.sleep(500);
        TestEnvironment.await(() -> true);
        assertTrue(demandAlarms().isEmpty());
        assertNull(backend.store().demand("d2-accepted").alarmTimeBefore);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestEnvironment.await(() -> demandAlarms().size() == 1);

        // The alarm fires 20 minutes before the demand: the demand date minus 20 × 60000 =
        // 1,200,000 ms.
        assertEquals(stored.getDate() - 20 * 60000, demandAlarms().get(0).triggerAtTime);
        assertEquals("d2-accepted", shadowOf(demandAlarms().get(0).operation).getSavedIntent().getStringExtra("id"));
        // Restoring the alarm also reports its 20 minutes to the backend.
        assertEquals(Integer.valueOf(20), backend.store().demand("d2-accepted").alarmTimeBefore);
    }
}
