/*
 * Exercises ActionsCenter against the backend started by TestEnvironment, with a user signed in
 * during setUp whose ActionsCenter every test uses. All calls are asynchronous: run() hands an
 * Answer to a call and blocks in await() until the listener reports, while tests with their own
 * callbacks poll an AtomicReference through TestEnvironment.await. Results are checked on both
 * sides, in local DemandEntity rows looked up by uuid and in the backend's store. The tests cover
 * login, demand synchronization, the moves of a demand through its states, cancelation, alarms,
 * driver status and the renewal of a rejected token.
 */
package cu.pyxel.dtaxidriver.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import backend.BackendServer;
import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.LoginQuery;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.TestEnvironment.Answer;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import java.util.concurrent.atomic.AtomicReference;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * ActionsCenter, the engine behind the jobs, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsCenterTest {

    private BackendServer backend;
    private DtaxiDriver app;
    private ActionsCenter actions;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.startBackend();
        app = TestEnvironment.prepareApp();
        // signIn returns the ActionsCenter bound to the signed-in account; the tests share it.
        actions = TestEnvironment.signIn(app, "carlos", "carlos123");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private DemandEntity local(String uuid) {
        // Reads the row fresh from the database each time, so it reflects the latest stored state;
        // null when no row has that uuid.
        return DemandEntity.mSqlManager.findAsEntity(app, uuid);
    }

    /**
     * Starts the call with a new Answer as its listener and returns only after the Answer has been
     * reported to.
     */
    private Answer run(java.util.function.Consumer<Answer> call) {
        Answer answer = new Answer();
        call.accept(answer);
        return answer.await();
    }

    @Test
    public void loginChecksThePassword() {
        AtomicReference<Response<LoginQuery.Data>> right = new AtomicReference<>();
        AtomicReference<Response<LoginQuery.Data>> wrong = new AtomicReference<>();
        // Both logins are in flight at once; each writes into its own reference, and the wait ends
        // only when both have answered.
        actions.autenticateUser("carlos", "carlos123", callback(right));
        actions.autenticateUser("carlos", "otra", callback(wrong));
        TestEnvironment.await(() -> right.get() != null && wrong.get() != null);

        assertEquals("drv-1", right.get().data().login().driver().id());
        assertNotNull(right.get().data().login().token());
        // A wrong password arrives through onResponse as a response with errors, not through
        // onFailure.
        assertTrue(wrong.get().hasErrors());
        assertEquals("Usuario o contraseña incorrectos", wrong.get().errors().get(0).message());
    }

    private ApolloCall.Callback<LoginQuery.Data> callback(AtomicReference<Response<LoginQuery.Data>> into) {
        return new ApolloCall.Callback<LoginQuery.Data>() {
            @Override
            public void onResponse(@NotNull Response<LoginQuery.Data> response) {
                into.set(response);
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                // A transport failure is not expected in this test, so it is turned into an
                // AssertionError.
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void synchronizeStoresTheServerListAndDropsWhatItNoLongerLists() throws Exception {
        // A local row dated an hour ahead that the server does not list; synchronization must
        // remove it.
        DemandEntity stale = new DemandEntity(app, -1, "gone", System.currentTimeMillis() + 3600000L, 0, 0, 0, 0, 1,
                null, "PENDING", null, "a", "b", -1, "carlos", 1.0);
        DemandEntity.mSqlManager.insert(app, stale);

        Answer answer = run(a -> actions.synchronizeDemands(app, "carlos", a, 1));

        assertNull(answer.error);
        // Offers and the driver's accepted demand are both stored, and the accepted one carries
        // its client.
        assertEquals("PENDING", local("offer-pending").getState());
        assertEquals("PENDING", local("offer-sended").getState());
        assertEquals("ACCEPTED", local("d1-accepted").getState());
        // The client's full name is taken from the backend's client record linked to the demand.
        assertEquals(backend.store().client(backend.store().demand("d1-accepted").clientId).fullname,
                local("d1-accepted").getClient().getFullName());
        assertNull(local("gone"));
        // These two uuids must be absent locally after the synchronization.
        assertNull(local("d2-accepted"));
    }

    @Test
    public void driverDemandsKeepThePastOnes() {
        // Unlike synchronizeDemands, this call keeps finished and in-course demands, and it does
        // not store offers.
        Answer answer = run(a -> actions.getDriverDemands(app, "carlos", a, 1));

        assertNull(answer.error);
        assertEquals("FINISHED", local("d1-finished").getState());
        assertEquals("IN_COURSE", local("d1-in-course").getState());
        assertNull(local("offer-pending"));

        // An empty answer clears his own demands, not the offers.
        run(a -> actions.refreshDisponibleDemands("carlos", a, 1));
        // Every one of the driver's demands is canceled on the backend, so the next answer lists
        // none of them.
        for (String id : new String[]{"d1-assigned", "d1-accepted", "d1-started", "d1-in-course", "d1-finished", "d1-finished-old"})
            backend.store().demand(id).state = "CANCELED";
        assertNull(run(a -> actions.getDriverDemands(app, "carlos", a, 1)).error);
        assertNull(local("d1-in-course"));
        assertEquals("PENDING", local("offer-pending").getState());
    }

    @Test
    public void acceptStartPickUpAndFinishMoveTheDemand() {
        // Synchronizing first creates the local rows that the moves below read and update.
        run(a -> actions.synchronizeDemands(app, "carlos", a, 1));

        // The alarm flag is false here; with true, as in
        // acceptWithAlarmRingsTheDemandsMinutesBefore, an alarm is scheduled.
        assertNull(run(a -> actions.acceptDemand(local("offer-pending"), app, a, 1, false, false)).error);
        assertEquals("ACCEPTED", local("offer-pending").getState());
        // Accepting assigns the signed-in driver on the backend.
        assertEquals("drv-1", backend.store().demand("offer-pending").driverId);

        // Each move reads the row again, so it starts from the state the previous move stored:
        // ACCEPTED, then STARTED, IN_COURSE and FINISHED.
        assertNull(run(a -> actions.startDemand(local("offer-pending"), app, a, 1)).error);
        assertEquals("STARTED", local("offer-pending").getState());

        assertNull(run(a -> actions.pickupClient(local("offer-pending"), app, a, 1)).error);
        assertEquals("IN_COURSE", local("offer-pending").getState());

        assertNull(run(a -> actions.finishDemand(local("offer-pending"), app, a, 1)).error);
        assertEquals("FINISHED", local("offer-pending").getState());
        assertEquals("FINISHED", backend.store().demand("offer-pending").state);
    }

    @Test
    public void aMoveFromTheWrongStateEndsInTheListenersError() {
        run(a -> actions.synchronizeDemands(app, "carlos", a, 1));

        // Finishing a demand that is only ACCEPTED is refused.
        Answer answer = run(a -> actions.finishDemand(local("d1-accepted"), app, a, 1));

        assertNotNull(answer.error);
        // The refused move changes neither the local row nor the backend's record.
        assertEquals("ACCEPTED", local("d1-accepted").getState());
        assertEquals("ACCEPTED", backend.store().demand("d1-accepted").state);
    }

    @Test
    public void cancelSendsTheCauseAndRemovesTheRow() {
        run(a -> actions.synchronizeDemands(app, "carlos", a, 1));
        // The second cause in the driver's cancellation list must reach the backend as
        // DANGEROUS_ZONE.
        String cause = app.getResources().getStringArray(R.array.cancellation_causes_driver)[1];

        assertNull(run(a -> actions.cancelDemand(local("d1-accepted"), cause, app, a, 1)).error);

        // A canceled demand is deleted locally rather than kept with a new state.
        assertNull(local("d1-accepted"));
        assertEquals("CANCELED", backend.store().demand("d1-accepted").state);
        assertEquals("DANGEROUS_ZONE", backend.store().demand("d1-accepted").canceledType);
    }

    /**
     * Stores true on a response and false on a failure, so the waiting test can tell that a call
     * ended and how.
     */
    private ActionsCenter.ApolloCallbackActivity answered(AtomicReference<Boolean> done) {
        return new ActionsCenter.ApolloCallbackActivity() {
            @Override
            public void onResponse(@NotNull Response response) {
                done.set(true);
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                done.set(false);
            }
        };
    }

    @Test
    public void setAlarmKeepsTheMinutesAndSchedulesTheAlarm() {
        run(a -> actions.synchronizeDemands(app, "carlos", a, 1));
        DemandEntity demand = local("d1-assigned");
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Asks for an alarm 20 minutes before the demand.
        actions.setAlarmForDemand(demand, 20, app, answered(done));
        TestEnvironment.await(() -> done.get() != null);

        assertTrue(done.get());
        assertEquals(20, local("d1-assigned").getAlarm());
        assertEquals(Integer.valueOf(20), backend.store().demand("d1-assigned").alarmTimeBefore);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Trigger time is the demand's date minus 20 × 60000 ms; a demand at 10:00 rings at 09:40.
        assertEquals(demand.getDate() - 20 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void acceptWithAlarmRingsTheDemandsMinutesBefore() {
        run(a -> actions.synchronizeDemands(app, "carlos", a, 1));
        DemandEntity demand = local("offer-pending");
        // The minutes are set on the entity before accepting; acceptDemand with the first flag
        // true schedules from them.
        demand.setAlarm(15);

        assertNull(run(a -> actions.acceptDemand(demand, app, a, 1, true, false)).error);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 15 minutes is 900000 ms before the demand's date.
        assertEquals(demand.getDate() - 15 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void driverStateAndPositionReachTheServer() {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // true is stored on the backend as AVAILABLE, together with the given position.
        actions.setDriverStatus(true, 23.13, -82.38, answered(done));
        TestEnvironment.await(() -> done.get() != null);

        assertTrue(done.get());
        assertEquals("AVAILABLE", backend.store().driver("drv-1").state);
        assertEquals(23.13, backend.store().driver("drv-1").latitude, 1e-9);
        assertEquals(-82.38, backend.store().driver("drv-1").longitude, 1e-9);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRepeated() {
        String oldToken = AccountHandler.getAccountInfo(app, "carlos").applicationToken;
        // After this the backend rejects the token the app holds.
        backend.invalidateTokens();

        Answer answer = run(a -> actions.synchronizeDemands(app, "carlos", a, 1));

        // The rejected call is repeated with a new token and ends without error.
        assertNull(answer.error);
        assertNotNull(local("d1-accepted"));
        // The renewed token is stored in the account in place of the old one.
        assertNotEquals(oldToken, AccountHandler.getAccountInfo(app, "carlos").applicationToken);
    }
}
