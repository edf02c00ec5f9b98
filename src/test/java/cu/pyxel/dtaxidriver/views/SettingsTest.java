/*
 * Drives the main navigation screen under Robolectric as a signed-in driver and checks the
 * settings panel, profile photo, password change, sign-out, about screen, location dialog and
 * lost-object list against a backend started for each test. Setup starts the backend, signs in,
 * stores the phone preference, copies the server's profile image to local storage, registers the
 * app services and only then builds NavigationActivity. Teardown ends the activity, then the
 * services, then the backend. Assertions read the backend store's live driver record to see what
 * reached the server, and the two photo tests share cropAndUpload to finish the crop and wait for
 * the upload.
 */
package cu.pyxel.dtaxidriver.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;
import com.yalantis.ucrop.UCropActivity;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.SubsService;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, the profile photo, the password change's start and the lost objects, used from the
 * main screen by a signed-in driver against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Tests read its store directly to confirm what the app sent, and stop it to simulate an
     * unreachable server.
     */
    private BackendServer backend;
    private DtaxiDriver app;
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity main;
    /**
     * Live record from the backend store, so polling its fields (phone, name, profileImageId)
     * shows server-side changes without another request.
     */
    private Store.Driver carlos;
    /**
     * Local profile.png under the storage path; cropAndUpload waits until its length matches the
     * server's new image, and the gallery test compares its bytes with the upload.
     */
    private File profile;
    /**
     * Registered services keyed by class, so the lost-object test can reach the running
     * SubsService and feed it a broker message.
     */
    private Map<Class<?>, Service> services;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        carlos = backend.store().driver("drv-1");
        app = TestEnvironment.prepareApp();
        TestEnvironment.signIn(app, "carlos", "carlos123");
        // What the login screen keeps besides the account: the phone and the downloaded photo.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.phone_pref_key), carlos.phone).commit();
        // The path joins the storage root from Variables with DRIVER_DB_PATH, the same file the
        // photo tests later check.
        profile = new File(Variables.getTheInstance().getStoragePath() + FileHandler.DRIVER_DB_PATH + "profile.png");
        Files.write(profile.toPath(), backend.store().image(carlos.profileImageId));
        // Services are registered before the activity is built, and the returned map is kept for
        // tests that call a service directly.
        services = TestEnvironment.registerAppServices(app);
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        main = controller.get();
        // An always-true condition makes await return at once, after giving pending work a chance
        // to run; the helpers below use the same pattern after each action.
        TestEnvironment.await(() -> true);
    }

    @After
    public void tearDown() {
        // The system ends the screen and the services with the app, closing the MQTT connection.
        controller.pause().stop().destroy();
        TestEnvironment.stopAppServices();
        backend.stop();
    }

    /**
     * Clicks, then awaits, so the click's follow-up work (fragment switch, server request) is
     * processed before the caller inspects the screen.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        TestEnvironment.await(() -> true);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, via its Robolectric
     * shadow; tests compare it with ic_edit and ic_done_black_24dp to tell view mode from edit
     * mode.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Fills both fields and presses the edit/confirm button, which in edit mode validates and, on
     * success, opens a confirmation dialog.
     */
    private void edit(String name, String phone) {
        ((EditText) main.findViewById(R.id.et_full_name_setting)).setText(name);
        ((EditText) main.findViewById(R.id.et_phone_number_setting)).setText(phone);
        click(R.id.bt_edit_confirm);
    }

    /**
     * Casts to BitmapDrawable, so it throws ClassCastException if the view holds any other
     * drawable type.
     */
    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Encodes a solid blue PNG of the given size; for example photo(800, 600) feeds the gallery
     * test, whose upload comes back 512 by 512.
     */
    private static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void nameAndPhoneReachTheServerAndAreKeptLocally() {
        // Opening settings fills the fields from the server's data and leaves the phone field
        // disabled until edit mode.
        click(R.id.activity_navigation_drawer_settings_tab);
        assertEquals("Carlos Pérez Rodríguez", text(R.id.et_full_name_setting));
        assertEquals("+53 52345678", text(R.id.et_phone_number_setting));
        assertFalse(main.findViewById(R.id.et_phone_number_setting).isEnabled());

        // The first press only switches to edit mode, enabling the fields and turning the icon
        // into the done mark.
        click(R.id.bt_edit_confirm);
        assertTrue(main.findViewById(R.id.et_full_name_setting).isEnabled());
        assertEquals(R.drawable.ic_done_black_24dp, icon(R.id.bt_edit_confirm));
        edit("Carlos Pérez", "+53 59998877");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update reaches the store asynchronously, so the test waits on the record's phone
        // before checking the name.
        TestEnvironment.await(() -> "+53 59998877".equals(carlos.phone));

        assertEquals("Carlos Pérez", carlos.name);
        assertEquals(R.drawable.ic_edit, icon(R.id.bt_edit_confirm));
        // The name must also be saved to the local account, not just sent to the server.
        assertEquals("Carlos Pérez", AccountHandler.getAccountInfo(app, "carlos").personName);
        click(R.id.activity_navigation_drawer_settings_tab);
        assertEquals("Carlos Pérez", text(R.id.et_full_name_setting));
        assertEquals("+53 59998877", text(R.id.et_phone_number_setting));
    }

    @Test
    public void emptyFieldsAndAShortPhoneAreRefusedAndCancelRestores() {
        click(R.id.activity_navigation_drawer_settings_tab);
        click(R.id.bt_edit_confirm);
        // Dialogs are counted after entering edit mode, so only dialogs caused by the edits below
        // change the count.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // An empty name opens no dialog and keeps edit mode on.
        edit("", "+53 59998877");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(main.findViewById(R.id.et_full_name_setting).isEnabled());

        // Five characters are refused with a toast while six pass, which puts the tested length
        // boundary between 5 and 6.
        edit("Carlos", "12345");
        assertEquals("Número de teléfono inválido", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        edit("Carlos", "123456");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnvironment.await(() -> true);
        assertEquals("Carlos Pérez Rodríguez", text(R.id.et_full_name_setting));
        assertEquals("+53 52345678", text(R.id.et_phone_number_setting));
        assertFalse(main.findViewById(R.id.et_full_name_setting).isEnabled());
        assertEquals("+53 52345678", carlos.phone);
    }

    @Test
    public void aSyncAnsweredWhileSettingsOpensLetsItLoadItself() {
        // No await between the click and the sync answer, so onWsSuccess with the
        // synch_with_server code arrives while the settings fragment is still starting.
        main.findViewById(R.id.activity_navigation_drawer_settings_tab).performClick();
        main.onWsSuccess(1, app.getResources().getInteger(R.integer.synch_with_server));
        TestEnvironment.await(() -> true);
        assertEquals("Carlos Pérez Rodríguez", text(R.id.et_full_name_setting));
    }

    @Test
    public void aValidPasswordChangeFromSettingsReachesTheServer() {
        click(R.id.activity_navigation_drawer_settings_tab);
        // The button starts ChangePasswordActivity; the test builds it from the recorded intent
        // because Robolectric does not launch it.
        click(R.id.bt_change_pass);
        Intent next = shadowOf(app).getNextStartedActivity();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText("carlos123");
        ((EditText) screen.findViewById(R.id.new_password)).setText("nueva456");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("nueva456");
        screen.findViewById(R.id.send).performClick();
        // Waits until the screen finishes, which it does after the server accepts the change.
        TestEnvironment.await(screen::isFinishing);

        assertEquals("Su contraseña ha sido actualizada", ShadowToast.getTextOfLatestToast());
        assertEquals("nueva456", AccountHandler.getAccountInfo(app, "carlos").password);
        backend.store().login("carlos", "nueva456");
        try {
            backend.store().login("carlos", "carlos123");
            // Reached only if the store accepted the old password; it sits outside the catch so
            // the AssertionError fails the test.
            throw new AssertionError("the old password still logs in");
        } catch (Store.Refused expected) {
        }
        // The session's later logins, when a token is renewed, use the new password.
        backend.invalidateTokens();
        // Tokens were just invalidated, so this sync must log in again with the stored password; a
        // null error shows that login succeeded.
        TestEnvironment.Answer renewed = new TestEnvironment.Answer();
        ActionsCenter.getTheInstance(app).synchronizeDemands(app, "carlos", renewed, 0);
        assertNull(renewed.await().error);
    }

    @Test
    public void signOutGoesThroughTheCloseSessionDialog() {
        click(R.id.activity_navigation_drawer_settings_tab);
        click(R.id.bt_sign_out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Accepting must end the main screen, start LoginActivity and clear the logged-in flag in
        // Variables.
        dialog.findViewById(R.id.close_session_dialog_accept).performClick();
        TestEnvironment.await(() -> true);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Variables.getTheInstance().isUserLogged());
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        click(R.id.activity_navigation_drawer_settings_tab);
        click(R.id.bt_about_app);
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The expected text is built from the installed versionName, so the test holds no version
        // number.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Versión " + version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void myLocationShowsTheServersLastPosition() {
        click(R.id.activity_navigation_drawer_settings_tab);
        click(R.id.tv_localizarme);
        // The dialog's detail views exist only once the server's answer fills it, so the test
        // polls for the address view.
        TestEnvironment.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.location_detail_address) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("Parque Central, La Habana Vieja", ((TextView) dialog.findViewById(R.id.location_detail_address)).getText().toString());
        assertEquals("23.1375; -82.3605", ((TextView) dialog.findViewById(R.id.location_detail_GPS)).getText().toString());
        // The last-update text uses Store.DATE_FORMAT on the record's positionDate, so the format
        // must match the app's display.
        assertEquals(Store.DATE_FORMAT.format(carlos.positionDate),
                ((TextView) dialog.findViewById(R.id.location_detail_last_update)).getText().toString());
    }

    @Test
    public void myLocationOffersToRetryWhenTheServerCannotBeReached() {
        click(R.id.activity_navigation_drawer_settings_tab);
        // Stopped after settings has loaded, so only the location request fails.
        backend.stop();
        click(R.id.tv_localizarme);
        // This is the support-library AlertDialog, a different class from the
        // android.app.AlertDialog used elsewhere in these tests.
        TestEnvironment.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reintentar", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnvironment.await(() -> !retry.isShowing());
        // After the retry hides the dialog, advancing the main looper 1500 ms lets the retry run;
        // the backend is still down, so the dialog must show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestEnvironment.await(retry::isShowing);
    }

    /** Gallery, crop and upload: the host answers the gallery and runs the crop screen. */
    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        // Invalidating tokens first, and saving the current one, makes the upload renew the token,
        // which the test checks later.
        backend.invalidateTokens();
        String token = AccountHandler.getAccountInfo(app, "carlos").applicationToken;
        click(R.id.activity_navigation_drawer_settings_tab);
        click(R.id.iv_profile_mini);
        ShadowDialog.getLatestDialog().findViewById(R.id.profile_image_dialog_open_gal).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the content URI makes reads of it return an 800 by 600 PNG, as a gallery
        // would.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo(800, 600)));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndUpload();

        byte[] uploaded = backend.store().image(carlos.profileImageId);
        Bitmap image = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // An 800 by 600 source yields a 512 by 512 upload; the camera test's 300 by 400 yields 300
        // by 300.
        assertEquals(512, image.getWidth());
        assertEquals(512, image.getHeight());
        // Bytes 1 to 3 of a PNG file hold the ASCII letters PNG from its standard signature, so
        // this confirms the upload's format.
        assertEquals("PNG", new String(uploaded, 1, 3, StandardCharsets.US_ASCII));
        assertArrayEquals(uploaded, Files.readAllBytes(profile.toPath()));
        assertNotEquals(token, AccountHandler.getAccountInfo(app, "carlos").applicationToken);
        // The settings image updates asynchronously; pause and resume then make the drawer header
        // show the new 512-wide image too.
        TestEnvironment.await(() -> shown(R.id.iv_profile_mini).getWidth() == 512);
        controller.pause().resume();
        assertEquals(512, shown(R.id.activity_navigation_view_profile_image).getWidth());
    }

    /** The header's photo leads to settings, whose photo opens the chooser; here the camera answers. */
    @Test
    public void aPhotoFromTheCameraIsUploaded() throws Exception {
        // A capture-capable activity is added to the shadow package manager so the camera intent
        // has a matching handler.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The header's photo must switch the current fragment to Settings.
        click(R.id.activity_navigation_view_profile_image);
        assertTrue(main.mCurrentFragment instanceof Settings);
        click(R.id.iv_profile_mini);
        ShadowDialog.getLatestDialog().findViewById(R.id.profile_image_dialog_open_camera).performClick();
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // The app names the output URI in EXTRA_OUTPUT; the test writes the picture there as a
        // camera would and returns RESULT_OK with no data intent.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo(300, 400));
        }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        cropAndUpload();

        Bitmap image = BitmapFactory.decodeByteArray(backend.store().image(carlos.profileImageId), 0,
                backend.store().image(carlos.profileImageId).length);
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    private void cropAndUpload() {
        // Takes the crop request main started, runs UCropActivity only through create, and returns
        // its result code and intent to main as the system would.
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Waits until the record's image id differs from "img-" plus the driver id, then until the
        // local file's length matches the server image, so both the upload and the local copy are
        // done.
        TestEnvironment.await(() -> !("img-" + carlos.id).equals(carlos.profileImageId));
        TestEnvironment.await(() -> profile.length() == backend.store().image(carlos.profileImageId).length);
    }

    /**
     * Waits until the list exists and has at least one laid-out child, so callers can read
     * getChildAt(0).
     */
    private RecyclerView lostObjects() {
        TestEnvironment.await(() -> main.findViewById(R.id.lost_objects_list) != null
                && ((RecyclerView) main.findViewById(R.id.lost_objects_list)).getChildCount() > 0);
        return main.findViewById(R.id.lost_objects_list);
    }

    @Test
    public void theDrawerListsTheDriversLostObjectReports() {
        // The drawer's demands tab opens the lost-object list, which must hold one report with
        // client, phone, origin, destination and description.
        click(R.id.navigation_drawer_demands_tab);
        RecyclerView list = lostObjects();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Elena Castro Núñez", ((TextView) list.getChildAt(0).findViewById(R.id.lost_object_client)).getText().toString());
        assertEquals("+53 58901234", ((TextView) list.getChildAt(0).findViewById(R.id.lost_object_phone)).getText().toString());
        assertEquals("Capitolio, Paseo del Prado, La Habana Vieja", ((TextView) list.getChildAt(0).findViewById(R.id.lost_object_from)).getText().toString());
        assertEquals("Hotel Nacional, Calle 21 y O, Vedado", ((TextView) list.getChildAt(0).findViewById(R.id.lost_object_to)).getText().toString());
        assertEquals("Una mochila negra con documentos", ((TextView) list.getChildAt(0).findViewById(R.id.lost_object_description)).getText().toString());
    }

    /** The broker's delivery of the server's lost-object notice is the host's part. */
    @Test
    public void theLostObjectNoticeLeadsToTheList() throws Exception {
        // Calls messageArrived directly with a DEMAND_LOST_FOUND JSON notice on the drv-1 topic,
        // so the app's handling runs without a broker.
        SubsService subs = (SubsService) services.get(SubsService.class);
        String notice = "{\"type\":\"DEMAND_LOST_FOUND\",\"demand\":{\"_id\":\"d1-finished\",\"date\":\"2024-05-01T10:00:00Z\","
                + "\"client\":{\"fullname\":\"Elena Castro Núñez\",\"phone\":\"+53 58901234\"}}}";
        subs.messageArrived("drv-1", new MqttMessage(notice.getBytes(StandardCharsets.UTF_8)));
        TestEnvironment.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ver Detalles", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The details button must open LostObjectFragment with the single report listed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, lostObjects().getAdapter().getItemCount());
        assertTrue(main.mCurrentFragment instanceof LostObjectFragment);
    }
}
