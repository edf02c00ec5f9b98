/*
 * Exercises the inbox of NavigationActivity through InboxScreen for the driver carlos. setUp signs
 * carlos in with the backend and broker running and grants the call and location permissions. Each
 * test edits demands in the backend store before opening the screen, acts on a row's buttons or
 * dialogs, then polls until the backend's state and the visible tab agree. openInbox waits for
 * carlos's four accepted demands. openOffers also lets the first requests answer and then pulls
 * the pending tab until five offers show. tearDown closes the screen's services before stopping
 * the backend.
 */
package cu.pyxel.dtaxidriver.views.demand;

import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.ACCEPTED;
import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.FINISHED;
import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.PENDING;
import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.alerts;
import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.dialogWith;
import static cu.pyxel.dtaxidriver.views.demand.InboxScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.utils.DateConverter;
import cu.pyxel.dtaxidriver.views.ChatActivity;
import cu.pyxel.dtaxidriver.views.notifications.AlarmReceiverActivity;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The inbox's tabs and the actions of their rows, as the driver carlos uses them against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class InboxTest {

    private BackendServer backend;
    private DtaxiDriver app;
    /**
     * Null until a test opens the inbox; tearDown only closes it when set.
     */
    private InboxScreen screen;

    @Before
    public void setUp() throws Exception {
        // The backend must be up before signIn, which signs carlos in through it.
        backend = TestEnvironment.startBackend();
        TestEnvironment.startBroker();
        app = TestEnvironment.prepareApp();
        TestEnvironment.signIn(app, "carlos", "carlos123");
        // CALL_PHONE lets the call button start ACTION_CALL, and the location permissions are
        // granted alongside it.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // The screen may still be null when a test fails before opening it. Its services are
        // stopped before the backend goes away.
        if (screen != null)
            screen.close();
        backend.stop();
    }

    private void openInbox() throws Exception {
        // 4 is the number of rows Aceptadas shows for carlos by default: d1-in-course, d1-started,
        // d1-assigned and d1-accepted.
        screen = InboxScreen.open(app, 4);
    }

    /** The inbox opened, its first synchronizations answered, and the offers pulled in. */
    private void openOffers() throws Exception {
        openInbox();
        // The first synchronizations are let answer before the pull, so the refresh is what brings
        // the pending tab up to five offers.
        InboxScreen.settle();
        screen.pullToRefresh(PENDING);
        TestEnvironment.await(() -> screen.ids(PENDING).size() == 5);
    }

    /** The demand's row, once the tab shows it. */
    private DemandRecyclerViewAdapter.ViewHolder row(int tab, String id) {
        // Rows bind asynchronously, so the wait holds until the tab shows the demand. The row is
        // then looked up again, because the lambda's result is not kept.
        TestEnvironment.await(() -> screen.row(tab, id) != null);
        return screen.row(tab, id);
    }

    private void await(String id, String state) {
        // Polls the backend store, not the screen, so it checks what the server recorded.
        TestEnvironment.await(() -> state.equals(backend.store().demand(id).state));
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void syncFillsTheTabs() throws Exception {
        // With its date an hour in the past, offer-sended stays out of the first sync's pending
        // list, as the four ids below show.
        backend.store().demand("offer-sended").date = Instant.now().minusSeconds(3600);
        openInbox();
        InboxScreen.settle();
        assertEquals(Arrays.asList("d1-in-course", "d1-started", "d1-assigned", "d1-accepted"), screen.ids(ACCEPTED));
        assertEquals(Arrays.asList("offer-callcenter", "offer-suspect", "offer-danger", "offer-pending"), screen.ids(PENDING));

        screen.selectTab(FINISHED);
        // The finished page fills only after its tab is selected, so the wait holds until both
        // rows show.
        TestEnvironment.await(() -> screen.ids(FINISHED).size() == 2);
        assertEquals(Arrays.asList("d1-finished", "d1-finished-old"), screen.ids(FINISHED));

        screen.selectTab(PENDING);
        TestEnvironment.await(() -> screen.ids(PENDING).size() == 4);
        assertEquals(Arrays.asList("offer-callcenter", "offer-suspect", "offer-danger", "offer-pending"), screen.ids(PENDING));

        // Moved ten hours ahead, offer-sended is brought in by the pull and listed first.
        backend.store().demand("offer-sended").date = Instant.now().plusSeconds(36000);
        screen.pullToRefresh(PENDING);
        TestEnvironment.await(() -> screen.ids(PENDING).size() == 5);
        assertEquals("offer-sended", screen.ids(PENDING).get(0));
        // Refreshing the offers leaves the finished demand in the local database.
        assertNotNull(DemandEntity.mSqlManager.findAsEntity(app, "d1-finished"));
    }

    @Test
    public void theRefreshButtonFetchesTheOffers() throws Exception {
        backend.store().demand("offer-sended").date = Instant.now().minusSeconds(3600);
        openInbox();
        InboxScreen.settle();
        // The date is changed only after the screen has settled, so only the refresh button can
        // bring the offer in.
        backend.store().demand("offer-sended").date = Instant.now().plusSeconds(36000);

        screen.activity.findViewById(R.id.fab_refresh).performClick();
        // The offer must reach the local database first and then the pending tab; the accepted
        // demand must stay stored.
        TestEnvironment.await(() -> DemandEntity.mSqlManager.findAsEntity(app, "offer-sended") != null);
        TestEnvironment.await(() -> screen.ids(PENDING).contains("offer-sended"));
        assertNotNull(DemandEntity.mSqlManager.findAsEntity(app, "d1-accepted"));
    }

    @Test
    public void rowsShowTheirDemand() throws Exception {
        // Marked before opening, so d1-started's row shows the unread icon while d1-accepted's
        // does not.
        ActionsCenter.getTheInstance(app).addUnreadMessagesForDemand("d1-started");
        openOffers();

        DemandRecyclerViewAdapter.ViewHolder accepted = row(ACCEPTED, "d1-accepted");
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(accepted.mItem.getDate());
        // Expects a 12-hour clock where hour 0 reads as 12 and AM_PM 0 as AM: 00:05 gives "12:05
        // AM", and 13:30 gives "01:30 PM".
        assertEquals(String.format("%02d:%02d %s", date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR),
                date.get(Calendar.MINUTE), date.get(Calendar.AM_PM) == 0 ? "AM" : "PM"), text(accepted, R.id.time));
        assertEquals("Ana Martínez López", text(accepted, R.id.client_name));
        assertEquals("+53 54567890", text(accepted, R.id.phone_number));
        assertEquals("Hotel Nacional, Calle 21 y O, Vedado", text(accepted, R.id.address_from));
        assertEquals("Quinta Avenida y Calle 42, Miramar, Playa", text(accepted, R.id.address_to));
        assertEquals("$ 15.0 CUC", text(accepted, R.id.price));
        assertEquals("Aceptada", text(accepted, R.id.demand_state));
        assertEquals(View.VISIBLE, accepted.mStartButton.getVisibility() & accepted.mStartReject.getVisibility());
        assertEquals(View.VISIBLE, accepted.mSetAlarmButton.getVisibility());
        assertEquals(View.GONE, accepted.mAcceptButton.getVisibility());
        // With no unread messages the icon is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, accepted.itemView.findViewById(R.id.unread_message_icon).getVisibility());
        assertEquals(View.VISIBLE, row(ACCEPTED, "d1-started").itemView.findViewById(R.id.unread_message_icon).getVisibility());
        assertEquals(View.VISIBLE, row(ACCEPTED, "d1-in-course").mCallPickup.getVisibility());
        // Once a trip is in course, its pickup button no longer reacts.
        assertFalse(row(ACCEPTED, "d1-in-course").mPickupButton.isClickable());
        assertEquals("EN CURSO", text(row(ACCEPTED, "d1-in-course"), R.id.demand_state));

        assertTrue(headersRight(ACCEPTED));

        View details = accepted.itemView.findViewById(R.id.hiden_area);
        // The details button toggles the hidden area, and its label changes while the area is
        // open.
        accepted.itemView.findViewById(R.id.layout_details_button).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Ocultar detalles", text(accepted, R.id.text_details_button));
        accepted.itemView.findViewById(R.id.layout_details_button).performClick();
        assertEquals(View.GONE, details.getVisibility());

        DemandRecyclerViewAdapter.ViewHolder offer = row(PENDING, "offer-pending");
        assertEquals("Pendiente", text(offer, R.id.demand_state));
        assertEquals(View.VISIBLE, offer.mAcceptButton.getVisibility());
        // Offer rows hide the phone block, the call button and, for offer-pending, the warning
        // icon.
        assertEquals(View.GONE, offer.itemView.findViewById(R.id.phone_block).getVisibility());
        assertEquals(View.GONE, offer.mCallButton.getVisibility());
        assertEquals(View.GONE, offer.itemView.findViewById(R.id.demand_icon).getVisibility());
    }

    /** The header names the day on its first row only. */
    private boolean headersRight(int tab) {
        // For rows on days 5, 5 and 6, the date views must read VISIBLE with day 5's label, then
        // GONE, then VISIBLE with day 6's label.
        List<DemandRecyclerViewAdapter.ViewHolder> rows = screen.rows(tab);
        for (int i = 0; i < rows.size(); i++) {
            String day = day(rows.get(i));
            // i == 0 short-circuits, so rows.get(-1) is never read.
            boolean first = i == 0 || !day.equals(day(rows.get(i - 1)));
            if ((first ? View.VISIBLE : View.GONE) != rows.get(i).itemView.findViewById(R.id.date).getVisibility()
                    || first && !day.equals(text(rows.get(i), R.id.date)))
                return false;
        }
        return true;
    }

    @Test
    public void whenTheFirstDayLeavesTheListTheNextDayKeepsOneHeader() throws Exception {
        // A day earlier, d1-in-course sits alone under the first header. Finishing it removes that
        // day, and the next day's first row must take over the header.
        backend.store().demand("d1-in-course").date = Instant.now().minusSeconds(86400);
        openInbox();

        row(ACCEPTED, "d1-in-course").mRejectAcceptedButton.performClick();
        // The wait needs both conditions at once, so a header that has not been rebound yet just
        // keeps the wait going.
        TestEnvironment.await(() -> !screen.ids(ACCEPTED).contains("d1-in-course") && headersRight(ACCEPTED));
    }

    @Test
    public void leavingTheInboxEndsItsPagesAndALateRefusalIsStillShown() throws Exception {
        openInbox();
        // The page is held before leaving, to call it once it is detached.
        InboxDemandListFragment page = screen.page(ACCEPTED);

        // Opening the chat tab replaces the inbox, so no inbox page may remain and the held page
        // is no longer added.
        screen.activity.findViewById(R.id.navigation_drawer_chat_tab).performClick();
        TestEnvironment.await(() -> true);
        assertTrue(screen.activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof InboxDemandListFragment));
        assertFalse(page.isAdded());

        // Calls the page's error callback with code 2 and the accept-demand operation, as a late
        // reply would. The toast must still appear although the page is gone.
        page.onWsError(null, 2, null, app.getResources().getInteger(R.integer.ws_operation_accept_demand));
        TestEnvironment.await(() -> true);
        assertEquals(app.getString(R.string.demandNotExistOnDatabase), lastToast());
    }

    private static String day(DemandRecyclerViewAdapter.ViewHolder row) {
        // Builds the header label: the day of the month padded to two digits (day 5 gives "05"),
        // the month name from DateConverter, and the year.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(row.mItem.getDate());
        return String.format("%02d de %s de %d", date.get(Calendar.DAY_OF_MONTH),
                DateConverter.getMonthString(date.get(Calendar.MONTH)), date.get(Calendar.YEAR));
    }

    @Test
    public void dangerIconWarnsOfTheEarlierCancellation() throws Exception {
        openOffers();

        View danger = row(PENDING, "offer-danger").itemView.findViewById(R.id.demand_icon);
        assertEquals(View.VISIBLE, danger.getVisibility());
        danger.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ZONA PELIGROSA"));
        // Dismissed so the latest alert dialog afterwards is the one opened by offer-suspect's
        // icon.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        row(PENDING, "offer-suspect").itemView.findViewById(R.id.demand_icon).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("VIOLENTA"));
    }

    @Test
    public void acceptMakesTheOfferTheDrivers() throws Exception {
        openOffers();

        row(PENDING, "offer-pending").mAcceptButton.performClick();
        await("offer-pending", "ACCEPTED");
        TestEnvironment.await(() -> !screen.ids(PENDING).contains("offer-pending"));
        assertEquals("drv-1", backend.store().demand("offer-pending").driverId);
        TestEnvironment.await(() -> "Demanda aceptada".equals(lastToast()));
        // No start prompt appears here, unlike the offer set ten minutes ahead in the next test.
        assertTrue(alerts("Comenzar viaje").isEmpty());

        screen.selectTab(ACCEPTED);
        assertEquals("Aceptada", text(row(ACCEPTED, "offer-pending"), R.id.demand_state));
    }

    @Test
    public void acceptingAnOfferDueSoonAsksToStartItAndToFinishTheOpenOneFirst() throws Exception {
        // 600 seconds ahead puts the offer due soon, which makes accepting it ask for "Comenzar
        // viaje".
        backend.store().demand("offer-danger").date = Instant.now().plusSeconds(600);
        openOffers();

        row(PENDING, "offer-danger").mAcceptButton.performClick();
        await("offer-danger", "ACCEPTED");
        TestEnvironment.await(() -> !alerts("Comenzar viaje").isEmpty());
        alerts("Comenzar viaje").get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The in-course demand is still open: the dialog offers to finish it first.
        TestEnvironment.await(() -> dialogWith(R.id.btnAccept) != null);
        // d1-in-course is still open, so the btnAccept dialog offers to finish it first. Accepting
        // it finishes that trip, and then offer-danger is started.
        dialogWith(R.id.btnAccept).findViewById(R.id.btnAccept).performClick();
        await("d1-in-course", "FINISHED");
        await("offer-danger", "STARTED");
    }

    @Test
    public void startWithNothingOpenStartsAndHandsOnTheRoute() throws Exception {
        // With d1-started and d1-in-course finished, only d1-assigned and d1-accepted remain and
        // nothing is open, so the screen waits for two rows.
        backend.store().demand("d1-started").state = "FINISHED";
        backend.store().demand("d1-in-course").state = "FINISHED";
        screen = InboxScreen.open(app, 2);

        row(ACCEPTED, "d1-accepted").mStartButton.performClick();
        await("d1-accepted", "STARTED");
        TestEnvironment.await(() -> "Comenzada".equals(text(row(ACCEPTED, "d1-accepted"), R.id.demand_state)));
        // Once the trip is started, the row offers the call-at-pickup button.
        assertEquals(View.VISIBLE, row(ACCEPTED, "d1-accepted").mCallPickup.getVisibility());
        // No navigation app is preferred yet: the chooser is the hand-off.
        TestEnvironment.await(() -> InboxScreen.chooser() != null);
    }

    @Test
    public void pickUpPutsTheTripInCourse() throws Exception {
        openInbox();

        // The pickup button moves a started demand to IN_COURSE.
        row(ACCEPTED, "d1-started").mPickupButton.performClick();
        await("d1-started", "IN_COURSE");
        TestEnvironment.await(() -> "EN CURSO".equals(text(row(ACCEPTED, "d1-started"), R.id.demand_state)));
        assertFalse(row(ACCEPTED, "d1-started").mPickupButton.isClickable());
        // The route to the destination is handed on: with no app preferred, the chooser asks.
        TestEnvironment.await(() -> InboxScreen.chooser() != null);
    }

    @Test
    public void finishEndsTheTrip() throws Exception {
        openInbox();

        // On an in-course row, this button finishes the trip.
        row(ACCEPTED, "d1-in-course").mRejectAcceptedButton.performClick();
        await("d1-in-course", "FINISHED");
        TestEnvironment.await(() -> !screen.ids(ACCEPTED).contains("d1-in-course"));
        TestEnvironment.await(() -> "Demanda finalizada!".equals(lastToast()));
    }

    @Test
    public void cancelIsRefusedWithoutTheOtherCauseAndDoneWithIt() throws Exception {
        openInbox();

        // Choosing the "other" cause shows the free-text field. Accepting while it is empty marks
        // the field and keeps the dialog open.
        row(ACCEPTED, "d1-accepted").mRejectButton.performClick();
        Dialog causes = dialogWith(R.id.dialog_cause_wrapper);
        ((RadioGroup) causes.findViewById(R.id.dialog_cause_wrapper)).check(R.id.cause_other);
        EditText other = causes.findViewById(R.id.other_cause);
        assertEquals(View.VISIBLE, other.getVisibility());
        causes.findViewById(R.id.action_accept).performClick();
        assertEquals("Campo obligatorio", other.getError().toString());
        assertTrue(causes.isShowing());

        other.setText("Se rompió el carro");
        causes.findViewById(R.id.action_accept).performClick();
        await("d1-accepted", "CANCELED");
        assertEquals("OTHERS", backend.store().demand("d1-accepted").canceledType);
        // The typed text is sent prefixed with "Otra: ", with the type OTHERS.
        assertEquals("Otra: Se rompió el carro", backend.store().demand("d1-accepted").cancelReason);
        TestEnvironment.await(() -> !screen.ids(ACCEPTED).contains("d1-accepted"));
        TestEnvironment.await(() -> "Demanda cancelada".equals(lastToast()));
    }

    @Test
    public void aCauseIsSentWithItsTypeAndAnAssignedDemandIsNotCancelled() throws Exception {
        openInbox();

        // Calls the page's cancel step directly for the assigned demand; it is refused with a
        // toast before any cause dialog opens.
        screen.page(ACCEPTED).doCancelDemand(row(ACCEPTED, "d1-assigned").mItem);
        TestEnvironment.await(() -> "No puede cancelar una demanda asignada".equals(lastToast()));
        assertNull(dialogWith(R.id.dialog_cause_wrapper));

        row(ACCEPTED, "d1-accepted").mRejectButton.performClick();
        Dialog causes = dialogWith(R.id.dialog_cause_wrapper);
        ((RadioGroup) causes.findViewById(R.id.dialog_cause_wrapper)).check(R.id.cause_p7);
        causes.findViewById(R.id.action_accept).performClick();
        await("d1-accepted", "CANCELED");
        assertEquals("DANGEROUS_ZONE", backend.store().demand("d1-accepted").canceledType);
        assertEquals("Zona peligrosa", backend.store().demand("d1-accepted").cancelReason);
    }

    @Test
    public void setAlarmSchedulesItBeforeTheTrip() throws Exception {
        openInbox();

        DemandRecyclerViewAdapter.ViewHolder accepted = row(ACCEPTED, "d1-accepted");
        accepted.mSetAlarmButton.performClick();
        Dialog intervals = dialogWith(R.id.alarm_interval);
        ((Spinner) intervals.findViewById(R.id.alarm_interval)).setSelection(3);
        intervals.findViewById(R.id.action_accept).performClick();

        TestEnvironment.await(() -> Integer.valueOf(60).equals(backend.store().demand("d1-accepted").alarmTimeBefore));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        TestEnvironment.await(() -> alarm(alarms) != null);
        // The alarm fires 60 × 60000 = 3,600,000 ms before the demand's time.
        assertEquals(accepted.mItem.getDate() - 60 * 60000, alarm(alarms).getTriggerAtMs());
        // The row then labels the alarm as "60'".
        TestEnvironment.await(() -> "60'".equals(text(row(ACCEPTED, "d1-accepted"), R.id.alarm_time)));
    }

    /** The alarm that opens the alarm screen (the MQTT service keeps its own). */
    private static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager alarms) {
        // Matches the alarm whose saved intent targets AlarmReceiverActivity. An intent without a
        // component compares as null and is skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (AlarmReceiverActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent() == null
                    ? null : shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    @Test
    public void callDialsTheClientAndChatOpensTheConversation() throws Exception {
        openInbox();

        row(ACCEPTED, "d1-accepted").mCallButton.performClick();
        // Taking the call intent here leaves the chat intent as the next started activity.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+53 54567890", call.getDataString());
        // The call is also reported to the backend as a trace with the action "LLAMADA AL CLIENTE"
        // for this demand.
        TestEnvironment.await(() -> backend.store().traces().stream().anyMatch(t ->
                "LLAMADA AL CLIENTE".equals(t.action) && "d1-accepted".equals(t.demandId)));

        row(ACCEPTED, "d1-accepted").mChatButton.performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("d1-accepted", chat.getStringExtra(ChatActivity.DEMAND_ID_PARAM));
    }

    @Test
    public void aNetworkFailureOffersToRetryTheSameAction() throws Exception {
        openOffers();
        // Stopped after the offers are loaded, so the accept request fails and the retry dialog
        // appears.
        backend.stop();

        row(PENDING, "offer-pending").mAcceptButton.performClick();
        TestEnvironment.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();

        // Reassigned so tearDown stops the new server, and started before the retry so the retried
        // accept reaches it.
        backend = TestEnvironment.startBackend();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling and then moving the clock 1.5 s lets any delayed work of the retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await("offer-pending", "ACCEPTED");
    }
}
