package cu.pyxel.dtaxidriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import backend.BackendServer;
import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.jetbrains.annotations.NotNull;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the tests: a fresh stand-in backend on the app's default address, mounted
 * external storage, the app's process-wide singletons reset, and a signed-in driver.
 */
public final class TestEnvironment {

    public static final int BACKEND_PORT = 8480;

    private TestEnvironment() {
    }

    /** Starts a freshly seeded backend where DtaxiDriver.BASE_URL points by default. */
    public static BackendServer startBackend() throws Exception {
        DtaxiDriver.BASE_URL = "http://localhost:" + BACKEND_PORT + "/api/";
        return BackendServer.start(BACKEND_PORT);
    }

    /**
     * A device with mounted storage and none of a previous test's singletons; the database is
     * opened as the splash screen opens it.
     */
    public static DtaxiDriver prepareApp() {
        DtaxiDriver app = (DtaxiDriver) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseDriverHandler.destroyInstance();
        ActionsCenter.getTheInstance(app).dispose();
        Variables.getTheInstance().loadVariables(app);
        DatabaseDriverHandler.getTheInstance(app).open();
        return app;
    }

    /**
     * Logs the driver in through ActionsCenter and keeps the account and session as the login
     * screen does.
     */
    public static ActionsCenter signIn(DtaxiDriver app, String user, String password) {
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
        LoginQuery.Login login = answer.get().data().login();
        AccountHandler.createAccount(app, user, password, login.fullname(), login.token(), login.driver().id());
        Variables variables = Variables.getTheInstance();
        variables.setUserName(user);
        variables.setIsUserLogged(true);
        ActionsCenter.getTheInstance(app).dispose();
        return ActionsCenter.getTheInstance(app);
    }

    /** Waits up to 10 s for the condition, running what the app posts to the main thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the answer of an ActionsCenter call. */
    public static final class Answer implements ActionsCenter.WebServiceCommunicationListener {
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
            error = e == null ? new Exception("code " + errorCode) : e;
            done = true;
        }

        public Answer await() {
            TestEnvironment.await(() -> done);
            return this;
        }
    }
}
