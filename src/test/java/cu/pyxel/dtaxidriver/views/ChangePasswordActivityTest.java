/*
 * Robolectric tests of the change-password screen run against a test backend. setUp starts the
 * backend, prepares the app and signs in carlos, and only then builds the activity; tearDown stops
 * the backend. The send helper fills the three password fields and clicks send. The errors helper
 * reads the error on each of the three TextInputLayouts into one pipe-separated string, so a
 * single assertion covers all three fields. Whether anything reached the server is checked by
 * reading carlos's password from the backend store.
 */
package cu.pyxel.dtaxidriver.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The password change's refusals: the screen's own checks, shown on their fields, and the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /**
     * Error text the screen shows on any empty field.
     */
    private static final String REQUIRED = "Campo obligatorio";

    private BackendServer backend;
    private DtaxiDriver app;
    private ChangePasswordActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        app = TestEnvironment.prepareApp();
        TestEnvironment.signIn(app, "carlos", "carlos123");
        // Built after signIn, so the screen opens for a signed-in carlos.
        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void send(String old, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirmation);
        screen.findViewById(R.id.send).performClick();
        // The condition already holds; the call only lets the click's queued work run before the
        // fields are read.
        TestEnvironment.await(() -> true);
    }

    /** The errors shown on the old, new and confirmation fields, null where none. */
    private String errors() {
        // A field without an enabled error contributes null, which StringBuilder writes as "null",
        // so a form with no errors reads "null|null|null|".
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.t_old_password, R.id.t_password, R.id.t_confirm_password}) {
            TextInputLayout field = screen.findViewById(id);
            shown.append(field.isErrorEnabled() ? field.getError() : null).append('|');
        }
        return shown.toString();
    }

    @Test
    public void theScreensChecksShowOnTheirFieldsAndSendNothing() {
        // All three fields are empty, so each one shows the required error.
        send("", "", "");
        assertEquals(REQUIRED + "|" + REQUIRED + "|" + REQUIRED + "|", errors());

        // Only the empty new field is flagged; the confirmation field stays clear even though it
        // differs from the empty new password.
        send("carlos123", "", "nueva456");
        assertEquals("null|" + REQUIRED + "|null|", errors());

        // The five-letter "nueva" is refused for its length, while "abc" in the old field is not
        // flagged.
        send("abc", "nueva", "nueva");
        assertEquals("null|La nueva contraseña debe ser, como mínimo, de 6 caracteres|null|", errors());

        send("carlos123", "carlos123", "carlos123");
        // Only the old field's part is compared: the substring up to and including the first pipe.
        assertEquals("La nueva contraseña no debe ser igual a la anterior|", errors().substring(0, errors().indexOf('|') + 1));

        send("carlos123", "nueva456", "nueva789");
        // A mismatch is shown on both the new field and the confirmation field.
        String mismatch = "Las nuevas contraseñas deben ser iguales";
        assertEquals("null|" + mismatch + "|" + mismatch + "|", errors());

        // None of the refused sends changed the stored password, and the screen stays open.
        assertEquals("carlos123", backend.store().driver("drv-1").password);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aChangeTheServerRefusesIsToasted() {
        // The screen's own checks pass here, but otraClave1 is not carlos's current password, so
        // it is the server that refuses.
        send("otraClave1", "nueva456", "nueva456");
        TestEnvironment.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("No se pudo cambiar la contraseña, inténtelo mas tarde", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("carlos123", backend.store().driver("drv-1").password);
        // After the refusal, neither the server nor the account saved on the device holds the new
        // password.
        assertEquals("carlos123", AccountHandler.getAccountInfo(app, "carlos").password);
    }
}
