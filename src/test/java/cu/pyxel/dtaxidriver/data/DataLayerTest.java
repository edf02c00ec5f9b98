/*
 * Checks the local data layer: the SQL managers of DemandEntity and ClientEntity, the
 * content-provider URIs for demand lists, the update rule for alarms, deletion by uuid, parceling
 * and encrypted error logs. setUp mounts external storage, resets the DatabaseDriverHandler
 * singleton, loads Variables and sets the current user name, then inserts one client whose row id
 * every test demand references. That user name is the current driver by which the dashboard list
 * and deleteAllByUuids filter rows. tearDown destroys the handler again so the next test rebuilds
 * it from its own setup.
 */
package cu.pyxel.dtaxidriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.data.model.entities.ClientEntity;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.DemandState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The local data layer on the bundled database, as the app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * One hour in milliseconds, 3600000; demand dates are placed this far before or after now.
     */
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    /**
     * Row id of the client inserted in setUp, which demands store as their client reference.
     */
    private long clientId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database and logs are written under the storage path, which needs a mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops any handler built by an earlier test, so it is rebuilt against the settings loaded
        // below.
        DatabaseDriverHandler.destroyInstance();
        Variables variables = Variables.getTheInstance();
        variables.loadVariables(app);
        // Rows whose driver is this name count as the current driver's.
        variables.setUserName("chofer1");
        clientId = ClientEntity.mSqlManager.insert(app,
                new ClientEntity(app, "client-1", "Ana Pérez", "55512345", 4.5, 3.0)).getId();
    }

    @After
    public void tearDown() {
        DatabaseDriverHandler.destroyInstance();
    }

    private DemandEntity demand(String uuid, String state, long date, String driver) throws Exception {
        // Id -1 lets insert assign the row id, and alarm -1 means no alarm set.
        DemandEntity entity = new DemandEntity(app, -1, uuid, date, 23.1, -82.3, 23.2, -82.4, clientId,
                "notas", state, null, "Calle 1", "Calle 2", -1, driver, 10.0);
        // insert returns the entity with its new row id.
        return DemandEntity.mSqlManager.insert(app, entity);
    }

    /**
     * Collects the uuid column of every row in cursor order and closes the cursor when done.
     */
    private List<String> uuids(Cursor cursor) {
        List<String> list = new ArrayList<>();
        while (cursor.moveToNext())
            list.add(cursor.getString(cursor.getColumnIndex("_entityUUId")));
        cursor.close();
        return list;
    }

    @Test
    public void insertedRowsAreFoundByUuidAndId() throws Exception {
        long now = System.currentTimeMillis();
        DemandEntity inserted = demand("d-1", "ACCEPTED", now + HOUR, "chofer1");

        // The database file must be created under the storage path.
        assertTrue(new File(Variables.getTheInstance().getStoragePath()
                + "/Android/data/cu.pyxel.dtaxidriver/dtaxi_data").exists());
        DemandEntity byUuid = DemandEntity.mSqlManager.findAsEntity(app, "d-1");
        assertEquals(inserted.getId(), byUuid.getId());
        assertEquals("Calle 1", byUuid.getStartAddress());
        assertEquals(-1, byUuid.getAlarm());
        // Looking up by row id also loads the referenced client.
        assertEquals("Ana Pérez", DemandEntity.mSqlManager.findAsEntity(app, inserted.getId()).getClient().getFullName());
        assertEquals("client-1", ClientEntity.mSqlManager.findAsEntity(app, "client-1").getUUId());
    }

    @Test
    public void listsByStateAndForDashboardThroughSqlAndProvider() throws Exception {
        long now = System.currentTimeMillis();
        demand("pending-future", "PENDING", now + HOUR, "chofer1");
        demand("pending-past", "PENDING", now - HOUR, "chofer1");
        demand("accepted", "ACCEPTED", now + 2 * HOUR, "chofer1");
        demand("started", "STARTED", now + 3 * HOUR, "chofer1");
        demand("finished", "FINISHED", now - 2 * HOUR, "chofer1");
        demand("other-driver", "ACCEPTED", now + HOUR, "chofer2");

        // With now as the time, only PENDING rows dated after it are listed, so pending-past is
        // left out.
        assertEquals(List.of("pending-future"), uuids(DemandEntity.mSqlManager.getByState(app, "PENDING", now)));
        // The dashboard lists only the current driver's ACCEPTED and STARTED rows, here in date
        // order; other-driver is left out although it is ACCEPTED.
        assertEquals(List.of("accepted", "started"), uuids(DemandEntity.mSqlManager.getForDashboard(app)));

        Uri pending = DemandEntity.mContentProviderHelper.createUriToListByState("PENDING", now);
        // With -1 as the time, the finished row dated two hours ago is still listed.
        Uri finished = DemandEntity.mContentProviderHelper.createUriToListByState("FINISHED", -1);
        Uri dashboard = DemandEntity.mContentProviderHelper.createUriToListForDashboard();
        // Each provider URI must give the same uuids as the matching SQL call.
        assertEquals(List.of("pending-future"), uuids(app.getContentResolver().query(pending, null, null, null, null)));
        assertEquals(List.of("finished"), uuids(app.getContentResolver().query(finished, null, null, null, null)));
        assertEquals(List.of("accepted", "started"), uuids(app.getContentResolver().query(dashboard, null, null, null, null)));
    }

    @Test
    public void updateKeepsAnAlarmAlreadySet() throws Exception {
        DemandEntity entity = demand("d-alarm", "ACCEPTED", System.currentTimeMillis() + HOUR, "chofer1");
        entity.setAlarm(15);
        DemandEntity.mSqlManager.update(app, entity);

        // An update that carries -1 must leave a stored alarm as it was, while other fields such
        // as the state change.
        entity.setAlarm(-1);
        entity.setState("STARTED");
        DemandEntity.mSqlManager.update(app, entity);

        DemandEntity stored = DemandEntity.mSqlManager.findAsEntity(app, "d-alarm");
        assertEquals("STARTED", stored.getState());
        assertEquals(15, stored.getAlarm());
    }

    @Test
    public void deleteByUuidsKeepsTheListedOnesOfTheCurrentDriver() throws Exception {
        long date = System.currentTimeMillis() + HOUR;
        demand("keep", "ACCEPTED", date, "chofer1");
        demand("drop", "ACCEPTED", date, "chofer1");
        DemandEntity others = demand("others", "ACCEPTED", date, "chofer2");

        // The uuids are passed as an SQL list literal; rows of the current driver in the given
        // states but not in the list are deleted.
        DemandEntity.mSqlManager.deleteAllByUuids(app, "('keep')", Collections.singletonList(DemandState.ACCEPTED));

        assertNotNull(DemandEntity.mSqlManager.findAsEntity(app, "keep"));
        assertNull(DemandEntity.mSqlManager.findAsEntity(app, "drop"));
        // The other driver's row survives; it is read by id.
        assertNotNull(DemandEntity.mSqlManager.findAsEntity(app, others.getId()));
    }

    @Test
    public void clientValuesKeepTheirFractionAndANullPriceCanBeParceled() {
        // A delta of 0 requires the fraction to come back exactly.
        assertEquals(4.5, ClientEntity.mSqlManager.findAsEntity(app, "client-1").getDriverValue(), 0);

        Parcel parcel = Parcel.obtain();
        // The last constructor argument, the price, is null here.
        new DemandEntity(app, -1, "d-np", 0, 0, 0, 0, 0, clientId, null, "PENDING", null, "a", "b", -1, "chofer1", null)
                .writeToParcel(parcel, 0);
        // Rewinds the parcel so the constructor reads from the first written byte.
        parcel.setDataPosition(0);
        assertNull(new DemandEntity(parcel).getPrice());
    }

    @Test
    public void errorLogLinesAreWrittenEncrypted() throws Exception {
        String secret = "falla con el cliente 55512345";
        // Writes one error line under the logs folder of the storage path.
        LogHandler.writeErrorLog("TEST", secret);

        File[] logs = new File(Variables.getTheInstance().getStoragePath() + "/Dtaxi/Driver/logs/").listFiles();
        StringBuilder content = new StringBuilder();
        for (File log : logs)
            content.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        // The level marker shows up in the files while the message text must not appear as
        // written.
        assertTrue(content.toString().contains("ERROR"));
        assertFalse(content.toString().contains(secret));
    }
}
