package cu.pyxel.dtaxidriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import backend.BackendServer;
import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import java.io.IOException;
import java.net.Socket;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jetbrains.annotations.NotNull;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests: a fresh stand-in backend on the app's default address, mounted
 * external storage, the app's process-wide singletons reset, and a signed-in driver.
 */
public final class TestEnvironment {

    /** The app's default port; -Dbackend.port moves it when several runs share the machine. */
    public static final int BACKEND_PORT = Integer.getInteger("backend.port", 8480);

    /** The services registerAppServices created, the app's own first. */
    private static final List<Service> runningServices = new ArrayList<>();

    /** Robolectric's record of the activities of the app prepareApp made last. */
    private static ActivityLifecycleMonitor appActivities;

    private TestEnvironment() {
    }

    /** Starts a freshly seeded backend where DtaxiDriver.BASE_URL points by default. */
    public static BackendServer startBackend() throws Exception {
        DtaxiDriver.BASE_URL = "http://localhost:" + BACKEND_PORT + "/api/";
        return BackendServer.start(BACKEND_PORT);
    }

    /** Starts Debian's mosquitto on localhost:1883 unless a broker already listens there. */
    public static void startBroker() throws Exception {
        if (brokerListens())
            return;
        // The output is discarded so that no pipe nobody reads can fill up. The process is not
        // waited for; the loop below waits for its port instead.
        new ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (!brokerListens()) {
            assertTrue("mosquitto did not start", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static boolean brokerListens() {
        // A successful connect means something listens on 1883; the socket closes at once.
        try (Socket socket = new Socket("localhost", 1883)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A device with mounted storage and none of a previous test's singletons or services; the
     * database is opened as the splash screen opens it.
     */
    public static DtaxiDriver prepareApp() {
        // Runs before appActivities is replaced at the end of this method, so the activities
        // marked ended are the previous test's, not this one's. The services also stop before the
        // singletons below are reset, so they never act on this test's fresh ones.
        stopAppServices();
        DtaxiDriver app = (DtaxiDriver) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Destroyed before the open below, so getTheInstance builds a handler for this test's app.
        DatabaseDriverHandler.destroyInstance();
        // The location service keeps the location manager of the first application it ran in.
        DtaxiLocationService.mLocationManager = null;
        ActionsCenter.getTheInstance(app).dispose();
        Variables.getTheInstance().loadVariables(app);
        DatabaseDriverHandler.getTheInstance(app).open();
        appActivities = ActivityLifecycleMonitorRegistry.getInstance();
        return app;
    }

    /**
     * Logs the driver in through ActionsCenter and keeps the account and session as the login
     * screen does.
     */
    public static ActionsCenter signIn(DtaxiDriver app, String user, String password) {
        // The callback may run on another thread; await polls the reference until it is set.
        AtomicReference<Response<LoginQuery.Data>> answer = new AtomicReference<>();
        ActionsCenter.getTheInstance(app).autenticateUser(user, password, new ApolloCall.Callback<LoginQuery.Data>() {
            @Override
            public void onResponse(@NotNull Response<LoginQuery.Data> response) {
                answer.set(response);
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                throw new AssertionError(e);
            }
        });
        await(() -> answer.get() != null);
        // Requires credentials the backend accepts: a rejected login carries errors instead of
        // data.
        LoginQuery.Login login = answer.get().data().login();
        AccountHandler.createAccount(app, user, password, login.fullname(), login.token(), login.driver().id());
        Variables variables = Variables.getTheInstance();
        variables.setUserName(user);
        variables.setIsUserLogged(true);
        // Disposing and fetching again means the returned instance is built after the account and
        // the signed-in flag exist.
        ActionsCenter.getTheInstance(app).dispose();
        return ActionsCenter.getTheInstance(app);
    }

    /**
     * Creates the services the manifest declares, as the system does when they are bound, so that
     * the app's bindService calls reach them; the libraries' services first, since the app's own
     * bind them as soon as they are bound. Returns them by class.
     */
    public static Map<Class<?>, Service> registerAppServices(DtaxiDriver app) throws Exception {
        // The subscription service connects to the broker as soon as it is bound.
        startBroker();
        Map<Class<?>, Service> services = new HashMap<>();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        List<ServiceInfo> declared = new ArrayList<>(Arrays.asList(info.services));
        // Sorting on a boolean key puts false before true. Library services, whose names lie
        // outside the app's package, are therefore created first, and the app's own services can
        // bind to them as soon as they are bound.
        declared.sort(Comparator.comparing((ServiceInfo service) -> service.name.startsWith(app.getPackageName())));
        for (ServiceInfo serviceInfo : declared) {
            Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            // Routes any bindService for this intent to the binder of the service already created
            // here, instead of leaving the bind unanswered.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
            services.put(type, service);
            // Inserting at index 0 keeps the list in reverse creation order. Since the sort puts
            // the app's services last, stopAppServices destroys them before the library services
            // they are bound to.
            runningServices.add(0, service);
        }
        return services;
    }

    /**
     * Ends the services registerAppServices created, as the system does when the app's process
     * ends, so that a previous test's MQTT connection no longer holds the app's client id. The
     * app's activities end with it: a late answer to a previous test's main screen, which is
     * never destroyed, then neither reconnects the MQTT client of its ended subscription service
     * nor updates that screen from a later test's database.
     */
    public static void stopAppServices() {
        // Null before the first prepareApp.
        if (appActivities != null)
            for (Stage stage : Stage.values())
                DeviceActivityShadow.ended.addAll(appActivities.getActivitiesInStage(stage));
        for (Service service : runningServices) {
            // One service failing while it ends must not keep the others running or fail the next
            // test's setup.
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Cleared so the next call does not destroy the same services twice.
        runningServices.clear();
    }

    /** The device's default alarm and notification sounds, playable, with the alarm volume up. */
    public static void installDeviceSounds(DtaxiDriver app) {
        // Registers the default URIs with the shadow player: a one-hour duration (3600000 ms) and
        // no preparation delay.
        for (int type : new int[]{RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Answers the activity's runtime permission request as a user who allows them all. */
    public static void grantAskedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return;
        // Granted before the callback, so permission checks made inside it already pass.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits up to 10 s for the condition, running what the app posts to the main thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, which does not run them on its own. The
            // sleep lets background threads such as the network callbacks move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the event that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's MQTT client is connected to the broker, as paho's MqttService (created
     * by registerAppServices) reports it, and lets the subscriptions that follow go out.
     */
    public static void awaitMqttConnected(DtaxiDriver app, Map<Class<?>, Service> services) throws InterruptedException {
        MqttService mqtt = (MqttService) services.get(MqttService.class);
        String handle = mqttHandle(app);
        await(() -> {
            try {
                return mqtt.isConnected(handle);
            } catch (IllegalArgumentException notYetCreated) {
                return false;
            }
        });
        // About half a second in ten rounds of 50 ms, idling the main looper each round; await(()
        // -> true) only idles once. This gives the subscriptions sent after the connect time to
        // reach the broker.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            await(() -> true);
        }
    }

    /** The signed-in driver's MQTT client id, as SubsService makes it. */
    private static String mqttClientId(DtaxiDriver app) {
        // For example, an account id of 7 gives "dtaxi_driver_7".
        return "dtaxi_driver_" + AccountHandler.getAccountInfo(app, Variables.getTheInstance().getUserName()).id;
    }

    /** The handle paho's MqttService keeps the app's client under. */
    private static String mqttHandle(DtaxiDriver app) {
        return "tcp://localhost:1883:" + mqttClientId(app) + ":" + app.getPackageName();
    }

    /**
     * Ends the app's MQTT connection from the broker's side, as a network cut does (the broker
     * drops an older connection of a client id that connects again), and waits until paho is back.
     */
    public static void dropMqttConnection(DtaxiDriver app, Map<Class<?>, Service> services) throws Exception {
        MqttService mqtt = (MqttService) services.get(MqttService.class);
        String handle = mqttHandle(app);
        // Using the app's own client id makes the broker end the app's connection.
        // MemoryPersistence keeps this client from writing any files.
        MqttClient other = new MqttClient("tcp://localhost:1883", mqttClientId(app), new MemoryPersistence());
        other.connect();
        // Waits until paho has noticed the drop before this client leaves; only then can the app
        // reconnect under the same id.
        await(() -> !mqtt.isConnected(handle));
        other.disconnect();
        other.close();
        awaitMqttConnected(app, services);
    }

    /** Publishes to the broker what the backend (or the client's app) would, as a client of its own. */
    public static void publish(String topic, String json) throws MqttException {
        // A random client id, so publishing never takes over the app's connection or another
        // publisher's.
        MqttClient client = new MqttClient("tcp://localhost:1883", "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        // QoS 1, not retained: a subscriber that is not connected at this moment never receives
        // the message.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** Records the answer of an ActionsCenter call. */
    public static final class Answer implements ActionsCenter.WebServiceCommunicationListener {
        /**
         * volatile: the listener may be called off the test thread that polls these fields.
         */
        public volatile Object result;
        public volatile Exception error;
        public volatile boolean done;

        @Override
        public void onWsSuccess(Object responseObject, int taskId) {
            result = responseObject;
            done = true;
        }

        @Override
        public void onWsError(Exception e, int errorCode, Object data, int taskId) {
            // Even a null exception leaves a non-null error that carries the code, for example
            // "code 3".
            error = e == null ? new Exception("code " + errorCode) : e;
            done = true;
        }

        public Answer await() {
            TestEnvironment.await(() -> done);
            return this;
        }
    }
}
