/*
 * Drives LoginActivity under Robolectric against a backend started fresh for each test, and checks
 * what a sign-in leaves behind: the started screen, the phone in shared preferences, the
 * downloaded profile image, the stored account and the settings flags. It also checks that a
 * failed or incomplete sign-in leaves none of these. signInWith is the shared step: it fills the
 * form, taps the button, then waits for either a started activity or a toast. The URL dialog test
 * changes the static DtaxiDriver.BASE_URL and reloads it through app.onCreate. The stored-accounts
 * test creates accounts before building the activity, so the user field's dropdown already lists
 * them.
 */
package cu.pyxel.dtaxidriver.views.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.Variables.SettingsHandler;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import cu.pyxel.dtaxidriver.views.SplashActivity;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The login screen as a new driver uses it: the form, the stored accounts and the API URL dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server; tests read its
     * store to compare with what the app kept.
     */
    private BackendServer backend;
    private DtaxiDriver app;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        // The app is prepared only after the backend is running.
        app = TestEnvironment.prepareApp();
        // The listener is static, so without this reset it would keep whatever an earlier test in
        // the same run left in it.
        LoginActivity.abstractAuthenticatorListener = null;
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a new one.
        backend.stop();
    }

    /** Types the user and password, taps "Entrar" and returns the screen the app then starts, if any. */
    public static Intent signInWith(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Cleared so the wait below only ends on a toast raised by this click, not one left from
        // before.
        ShadowToast.reset();
        login.findViewById(R.id.sign_in_button).performClick();
        DtaxiDriver app = (DtaxiDriver) login.getApplication();
        // The wait ends on either outcome: a queued activity start on success, or a toast on
        // failure. Peeking does not consume the start, so the next line still gets it.
        TestEnvironment.await(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // Consumes the queued intent, or returns null when only a toast appeared.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theRightPasswordKeepsTheDriverAndLeadsThroughTheSplashToTheMainScreen() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = signInWith(login, "carlos", "carlos123");

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The phone is read from the preferences file named after the app_name string, under the
        // key_driver_phone key.
        assertEquals("+53 52345678", app.getSharedPreferences(app.getString(R.string.app_name), 0)
                .getString(app.getString(R.string.key_driver_phone), null));
        // The profile image is expected at external storage plus FileHandler.DRIVER_DB_PATH plus
        // profile.png, byte for byte equal to the backend's image img-drv-1.
        File image = new File(Environment.getExternalStorageDirectory(), FileHandler.DRIVER_DB_PATH + "profile.png");
        assertArrayEquals(backend.store().image("img-drv-1"), Files.readAllBytes(image.toPath()));
        DtaxiDriverAccountInfo account = AccountHandler.getAccountInfo(app, "carlos");
        assertEquals("carlos123", account.password);
        assertEquals("Carlos Pérez Rodríguez", account.personName);
        assertEquals("drv-1", account.id);
        // The token kept with the account must be one the backend maps back to drv-1.
        assertEquals("drv-1", backend.store().driverForToken(account.applicationToken).id);
        assertEquals("carlos", SettingsHandler.getUserName(app));
        assertTrue(SettingsHandler.isUserLogged(app));
        assertEquals("img-drv-1", SettingsHandler.getProfileImage(app));

        // Grants every permission the manifest requests before building the splash screen, so it
        // is not held waiting on a permission request.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        // Runs at most 20 rounds, each moving the main looper's clock one second and giving
        // background work a pass. It stops as soon as an activity start is queued, so the splash
        // gets up to about 20 simulated seconds.
        for (int i = 0; i < 20 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestEnvironment.await(() -> true);
        }
        assertEquals(NavigationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDriverWithoutProfileImageIsKeptAndLeavesTheScreen() {
        // Clearing drv-2's image id in the backend store leaves the sign-in with no image to
        // download; it must still succeed.
        backend.store().driver("drv-2").profileImageId = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(SplashActivity.class.getName(), signInWith(login, "maria", "maria123").getComponent().getClassName());
        assertEquals("María González Díaz", AccountHandler.getAccountInfo(app, "maria").personName);
        assertTrue(SettingsHandler.isUserLogged(app));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndKeepsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A null result means no screen was started, so the wait ended on the toast.
        assertNull(signInWith(login, "carlos", "otra"));

        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The progress view must be hidden again after the failure.
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertNull(AccountHandler.getAccountInfo(app, "carlos"));
        assertFalse(SettingsHandler.isUserLogged(app));
    }

    @Test
    public void anEmptyFieldIsMarkedOnThatFieldAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView user = login.findViewById(R.id.user);
        TextView password = login.findViewById(R.id.password);

        // Each row is {user, password}: first an empty user, then an empty password.
        for (String[] typed : new String[][] {{"", "carlos123"}, {"carlos", ""}}) {
            user.setText(typed[0]);
            password.setText(typed[1]);
            login.findViewById(R.id.sign_in_button).performClick();
            // Runs any work posted by the click before the errors are read.
            shadowOf(Looper.getMainLooper()).idle();

            // Only the empty field carries the error. For {"", "carlos123"}, the user shows "Campo
            // obligatorio" and the password's error is null.
            assertEquals(typed[0].isEmpty() ? "Campo obligatorio" : null, str(user.getError()));
            assertEquals(typed[1].isEmpty() ? "Campo obligatorio" : null, str(password.getError()));
            assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        }
        TestEnvironment.await(() -> true);
        // After both tries no activity start may be queued and no account stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AccountHandler.getAccountInfo(app, "carlos"));
    }

    private static String str(CharSequence text) {
        // Turns the error into a String so assertEquals compares text rather than CharSequence
        // types; a field without an error stays null.
        return text == null ? null : text.toString();
    }

    @Test
    public void theApiUrlDialogRefusesWhatFailsItsChecksAndKeepsWhatItAccepts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Kept to prove that each refused entry leaves BASE_URL as it was.
        String before = DtaxiDriver.BASE_URL;
        // Each pair is the text typed and the toast expected for it.
        String[][] refused = {{"", "Debe proporcionar una url"}, {"ftp://localhost/x", "URL mal formada. Revisala!!"}};
        for (String[] entry : refused) {
            enterUrl(login, entry[0]);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            assertEquals(before, DtaxiDriver.BASE_URL);
        }

        // The accepted address points at the running backend's port, so later requests in this run
        // still reach it.
        String accepted = "http://127.0.0.1:" + TestEnvironment.BACKEND_PORT + "/api/";
        enterUrl(login, accepted);
        assertEquals(accepted, DtaxiDriver.BASE_URL);

        // A new process starts from the class's own default and reads the kept address.
        DtaxiDriver.BASE_URL = "http://localhost:8480/api/";
        // Re-running onCreate after resetting the field proves the address was stored, not just
        // assigned to the static field.
        app.onCreate();
        assertEquals(accepted, DtaxiDriver.BASE_URL);
    }

    private static void enterUrl(LoginActivity login, String url) {
        // Cleared so each entry's toast is checked on its own.
        ShadowToast.reset();
        // Tapping the dev options container opens the URL dialog, which then is the latest alert
        // dialog.
        login.findViewById(R.id.dev_options_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        // The positive button submits the URL; idling runs what it posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStoredAccountPickedOrTypedGivesItsPassword() {
        // The accounts are created before the activity is built, so the user field's adapter is
        // filled when the screen is created.
        AccountHandler.createAccount(app, "carlos", "carlos123", "Carlos Pérez Rodríguez", null, "drv-1");
        AccountHandler.createAccount(app, "maria", "maria123", "María González Díaz", null, "drv-2");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView user = login.findViewById(R.id.user);
        TextView password = login.findViewById(R.id.password);

        // Both accounts are listed in creation order: carlos at 0, checked through its rendered
        // row, and maria at 1.
        assertEquals(2, user.getAdapter().getCount());
        assertEquals("carlos", ((TextView) user.getAdapter().getView(0, null, (ViewGroup) user.getParent())).getText().toString());
        assertEquals("maria", user.getAdapter().getItem(1));

        // Typing filters the dropdown to the one name it starts with; the pick is at its position 0.
        // Robolectric's window never turns visible, so the host opens the filtered dropdown.
        user.requestFocus();
        // "ma" leaves only maria in the filtered adapter, hence the wait for a count of 1.
        user.setText("ma");
        TestEnvironment.await(() -> user.getAdapter().getCount() == 1);
        user.showDropDown();
        // AutoCompleteTextView keeps its popup in the private mPopup field, so it is read by
        // reflection to reach the list.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(user, "mPopup")).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("maria", user.getText().toString());
        assertEquals("maria123", password.getText().toString());

        // Typing a stored name in full and moving focus to the password also fills it, without a
        // pick from the list.
        user.requestFocus();
        user.setText("carlos");
        password.requestFocus();
        assertEquals("carlos123", password.getText().toString());
    }
}
