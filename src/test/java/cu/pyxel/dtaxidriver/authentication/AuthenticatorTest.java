/*
 * Drives the app's account authenticator the way the system account manager does: it resolves the
 * service that answers the authenticator intent, reads its XML description, binds it through
 * IAccountAuthenticator and hands each request a Response that records results and errors. setUp
 * starts the backend, prepares the app, clears LoginActivity's static listener and grants
 * ACCOUNT_MANAGER so the binder accepts calls, and tearDown stops the backend. Token requests run
 * on their own thread while the test waits for an answer. Add-account and wrong-password requests
 * answer with an intent to an activity that opens LoginActivity, and signing in there delivers a
 * second result to the same Response.
 */
package cu.pyxel.dtaxidriver.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.TextView;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import cu.pyxel.dtaxidriver.views.authentication.FakeAccountAuthenticatorActivity;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivityTest;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * The "dtaxi.cu" accounts as the system's account manager reaches them: through the service that
 * answers the authenticator action, from the device's account settings and for auth tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    /**
     * Namespace URI for reading the android: attributes of the authenticator's XML description.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private BackendServer backend;
    private DtaxiDriver app;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        app = TestEnvironment.prepareApp();
        // The listener is static, so a value left by an earlier test in the same JVM would still
        // be set; each test starts with none.
        LoginActivity.abstractAuthenticatorListener = null;
        // The account manager holds this permission; the authenticator's binder checks it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The account manager's side of a request: what the authenticator answers. */
    private static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * A copy-on-write list lets the request thread add results while the test thread polls and
         * reads them.
         */
        final List<Bundle> results = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that the polling in getAuthToken sees an error written by the request
         * thread.
         */
        volatile String error;

        @Override
        public void onResult(Bundle result) {
            results.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Code and message are joined into one string; any non-null value fails the assertNull
            // in getAuthToken.
            error = code + " " + message;
        }
    }

    private ServiceInfo authenticatorService() {
        // setPackage limits the query to this app, so authenticators of other installed apps are
        // not counted.
        Intent action = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // GET_META_DATA is needed so the returned ServiceInfo carries the meta-data that
        // loadXmlMetaData reads.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA);
        // Exactly one service of the app must answer the action; zero or two fail here.
        assertEquals(1, found.size());
        return found.get(0).serviceInfo;
    }

    /** Binds the service that answers the authenticator action, as the account manager does. */
    private IAccountAuthenticator bindAuthenticator() throws Exception {
        ServiceInfo info = authenticatorService();
        // The class comes from the manifest entry, so the test binds whatever service the manifest
        // declares rather than a fixed class.
        Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClassName(app, info.name);
        // create() runs onCreate before onBind is called with the same intent; the returned binder
        // is wrapped as the remote interface.
        Service service = Robolectric.buildService(type, intent).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
    }

    /** Asks for a token on another thread, as the system's binder thread does, and waits for the answer. */
    private Response getAuthToken(IAccountAuthenticator authenticator, String user) {
        Response response = new Response();
        // The call blocks on its own thread, so the test thread stays free to wait and the
        // authenticator's work is off the main looper.
        new Thread(() -> {
            try {
                authenticator.getAuthToken(response, new Account(user, "dtaxi.cu"), "dtaxi.cu", new Bundle());
            } catch (Exception e) {
                // Turning a thrown exception into an error ends the wait below and makes
                // assertNull fail with the exception's text.
                response.error = e.toString();
            }
        }).start();
        // Returns as soon as either a result or an error is recorded; later results can still
        // arrive on the same Response.
        TestEnvironment.await(() -> !response.results.isEmpty() || response.error != null);
        assertNull(response.error);
        return response;
    }

    @Test
    public void theSystemFindsTheAuthenticatorAndItsDescription() throws Exception {
        XmlResourceParser description = authenticatorService().loadXmlMetaData(app.getPackageManager(),
                AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips the document start and anything else before the first element, which must be the
        // account-authenticator tag.
        while (description.next() != XmlPullParser.START_TAG) {
        }
        assertEquals(AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME, description.getName());
        assertEquals("dtaxi.cu", description.getAttributeValue(ANDROID, "accountType"));
        // The label must point at the app_name resource itself; 0 is returned when the attribute
        // is missing.
        assertEquals(R.string.app_name, description.getAttributeResourceValue(ANDROID, "label", 0));
        // Any icon resource is accepted, as long as one is set.
        assertTrue(description.getAttributeResourceValue(ANDROID, "icon", 0) != 0);
    }

    @Test
    public void anAccountAddedFromTheDeviceSettingsReachesTheAccountManager() throws Exception {
        Response response = new Response();
        // addAccount is called on the test thread and its first result is read right away, so that
        // result is already present when the call returns.
        bindAuthenticator().addAccount(response, "dtaxi.cu", null, null, new Bundle());
        // The first result carries the intent the account manager would launch.
        Intent fakeIntent = response.results.get(0).getParcelable(AccountManager.KEY_INTENT);

        ActivityController<FakeAccountAuthenticatorActivity> fake =
                Robolectric.buildActivity(FakeAccountAuthenticatorActivity.class, fakeIntent).setup();
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        Intent next = LoginActivityTest.signInWith(login, "maria", "maria123");

        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("María González Díaz", AccountHandler.getAccountInfo(app, "maria").personName);
        assertNull(response.error);
        // The sign-in adds a second result to the Response that started the request, holding the
        // new account's name and type.
        assertEquals(2, response.results.size());
        assertEquals("maria", response.results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("dtaxi.cu", response.results.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The relaying activity finishes once the login has answered.
        assertTrue(fake.get().isFinishing());
    }

    @Test
    public void theRightStoredPasswordGivesTheApplicationTokenAndKeepsTheSessionToken() throws Exception {
        backend.serveLogin(8443);
        // The account starts with a short person name and the session token "sesion", so the
        // checks below show which values the token request replaces and which it keeps.
        AccountHandler.createAccount(app, "drv-1", "carlos", "carlos123", "Carlos", null, "sesion", "Bearer", 3600, Calendar.getInstance());

        // The authenticator signs in with the stored password and answers with the backend's
        // token.
        Bundle answer = getAuthToken(bindAuthenticator(), "carlos").results.get(0);

        String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
        // The token must be one the backend maps to the account's driver id.
        assertEquals("drv-1", backend.store().driverForToken(token).id);
        assertEquals("carlos", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        DtaxiDriverAccountInfo account = AccountHandler.getAccountInfo(app, "carlos");
        assertEquals(token, account.applicationToken);
        // The full name comes back from the backend and overwrites the shorter stored one.
        assertEquals("Carlos Pérez Rodríguez", account.personName);
        // The session token is left as it was.
        assertEquals("sesion", account.token.tokenValue);
    }

    @Test
    public void aWrongStoredPasswordLeadsToTheLoginScreenWhichUpdatesTheAccount() throws Exception {
        backend.serveLogin(8443);
        AccountHandler.createAccount(app, "carlos", "carlos123", "Carlos", null, "drv-1");
        IAccountAuthenticator authenticator = bindAuthenticator();
        // The first request, with the right stored password, succeeds and must leave no error.
        getAuthToken(authenticator, "carlos");
        // The password changed elsewhere: the same authenticator is asked again.
        AccountManager.get(app).setPassword(new Account("carlos", "dtaxi.cu"), "vieja");
        // Clears earlier toasts so the check below sees only the toast of the second request.
        ShadowToast.reset();

        // The same bound authenticator is reused, as the account manager would reuse it.
        Response response = getAuthToken(authenticator, "carlos");
        Intent fakeIntent = response.results.get(0).getParcelable(AccountManager.KEY_INTENT);

        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals(FakeAccountAuthenticatorActivity.class.getName(), fakeIntent.getComponent().getClassName());
        // The user name travels in the intent so the login screen can fill it in.
        assertEquals("carlos", fakeIntent.getStringExtra("username"));

        // The driver types the right password on the login screen the intent leads to.
        Robolectric.buildActivity(FakeAccountAuthenticatorActivity.class, fakeIntent).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("carlos", ((TextView) login.findViewById(R.id.user)).getText().toString());
        Intent next = LoginActivityTest.signInWith(login, "carlos", "carlos123");

        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // Signing in on that screen stores the password that worked.
        assertEquals("carlos123", AccountHandler.getAccountInfo(app, "carlos").password);
        // The second result of the failed request reports success once the login has completed.
        assertTrue(response.results.get(1).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }
}
