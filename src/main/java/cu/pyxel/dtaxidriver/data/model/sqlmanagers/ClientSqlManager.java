/*
 * Moves client records between ClientEntity objects and the "Client" table of the database
 * returned by DatabaseDriverHandler.getTheInstance. The entity-level insert and update unpack a
 * ClientEntity into the column-level overloads, which build ContentValues and run the write. Each
 * find returns a raw cursor with aliased columns, and findAsEntity turns its first row into a
 * ClientEntity through toEntity, which reads those aliases. Write failures are logged and rethrown
 * as a plain Exception carrying the method name and message; read failures in find are logged and
 * return null.
 */
package cu.pyxel.dtaxidriver.data.model.sqlmanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.data.model.DatabaseHandler;
import cu.pyxel.dtaxidriver.data.model.entities.ClientEntity;
import cu.pyxel.dtaxidriver.data.model.entities.Entity;

import java.util.UUID;

public class ClientSqlManager extends EntitySqlManager {
    public ClientEntity insert(Context context, Entity entity) throws Exception {
        try {
            // A null or empty UUID is replaced with a random one before the write, so the stored
            // row and the returned entity carry the same uuid; an existing UUID is kept.
            if (entity.getUUId() == null || entity.getUUId().contentEquals("")) {
                entity.setUUId(UUID.randomUUID().toString());
            }

            // The cast throws ClassCastException for any other Entity subtype, which the catch
            // rewraps. The value from executeInsertQuery is stored as the id on the same object
            // that is returned.
            entity.setId(insert(context, entity.getUUId(), ((ClientEntity) entity).getFullName(), ((ClientEntity) entity).getPhone(), ((ClientEntity) entity).getDriverValue(), ((ClientEntity) entity).getRank()));
            return (ClientEntity) entity;
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".insert(): " + e.getMessage());
            // Only the message of the caught exception is kept. A failure in the column-level
            // insert is already wrapped, so it arrives here as "Exception catch in ...insert():
            // Exception catch in ...insert(): msg" and is logged twice.
            throw new Exception("Exception catch in " + ClientSqlManager.class.getName() + ".insert(): " + e.getMessage());
        }
    }

    /**
     * These content keys must match the column names selected in find, or toEntity will not read
     * back what was written.
     */
    protected long insert(Context context, String entityUUId, String clientName, String clientPhone, double driverValue, double rank) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", entityUUId);
            values.put("fullName", clientName);
            values.put("phone", clientPhone);
            values.put("driverValue", driverValue);
            values.put("rank", rank);
            DatabaseHandler conn = DatabaseDriverHandler.getTheInstance(context);
            return conn.executeInsertQuery("Client", values);
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".insert(): " + e.getMessage());
            throw new Exception("Exception catch in " + ClientSqlManager.class.getName() + ".insert(): " + e.getMessage());
        }
    }

    public void update(Context context, Entity entity) throws Exception {
        try {
            // The row is chosen by entity.getId(), and uuid is written like any other column, so a
            // changed UUID on the entity replaces the stored one.
            this.update(context, entity.getId(), entity.getUUId(), ((ClientEntity) entity).getFullName(), ((ClientEntity) entity).getPhone(), ((ClientEntity) entity).getDriverValue(), ((ClientEntity) entity).getRank());
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".update(): " + e.getMessage());
            throw new Exception("Exception catch in " + ClientSqlManager.class.getName() + ".update(): " + e.getMessage());
        }
    }

    protected void update(Context context, long clientId, String entityUUId, String clientName, String clientPhone, double driverValue, double rank) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", entityUUId);
            values.put("fullName", clientName);
            values.put("phone", clientPhone);
            values.put("driverValue", driverValue);
            values.put("rank", rank);
            DatabaseHandler conn = DatabaseDriverHandler.getTheInstance(context);
            // Rows are matched by _id alone, with the id bound as text, e.g. 42 becomes "42".
            conn.executeUpdateQuery("Client", values, "_id = ?", new String[]{Long.toString(clientId)});
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".update(): " + e.getMessage());
            throw new Exception("Exception catch in " + ClientSqlManager.class.getName() + ".update(): " + e.getMessage());
        }
    }

    /**
     * The cursor is returned open and the caller must close it. LIMIT 1 gives at most one row, and
     * the method returns null when the query throws.
     */
    public Cursor find(Context context, long clientId) {
        DatabaseHandler conn = DatabaseDriverHandler.getTheInstance(context);

        try {
            // These aliases are the exact names toEntity looks up, so renaming one here means
            // renaming it there.
            String sql = "SELECT client._id, client.uuid as _entityUUId, client.fullName as _clientFullName, client.phone as _clientPhone, client.driverValue as _clientDriverValue, client.rank as _clientRank FROM Client as client WHERE _id = ? LIMIT 1";
            String[] selectionArgs = new String[]{Long.toString(clientId)};
            return conn.executeParemetrizedQuery(sql, selectionArgs);
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".find(): " + e.getMessage());
            return null;
        }
    }

    public Cursor find(Context context, String entityUUId) {
        DatabaseHandler conn = DatabaseDriverHandler.getTheInstance(context);

        try {
            // The WHERE clause filters on the alias _entityUUId, which SQLite resolves to
            // client.uuid.
            String sql = "SELECT client._id, client.uuid as _entityUUId, client.fullName as _clientFullName, client.phone as _clientPhone, client.driverValue as _clientDriverValue, client.rank as _clientRank FROM Client as client WHERE _entityUUId = ? LIMIT 1";
            String[] selectionArgs = new String[]{entityUUId};
            return conn.executeParemetrizedQuery(sql, selectionArgs);
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ClientSqlManager.class.getName() + ".find(): " + e.getMessage());
            return null;
        }
    }

    public ClientEntity findAsEntity(Context context, long clientId) {
        Cursor row = this.find(context, clientId);
        ClientEntity entity = null;
        // moveToFirst is false for an empty result, so a missing id yields null rather than an
        // entity.
        if (row != null && row.moveToFirst()) {
            entity = this.toEntity(context, row);
        }

        // The cursor is closed whether or not a row was found, since find hands ownership to this
        // caller.
        if (row != null) {
            row.close();
        }

        return entity;
    }

    public ClientEntity findAsEntity(Context context, String entityUUId) {
        Cursor row = this.find(context, entityUUId);
        ClientEntity entity = null;
        if (row != null && row.moveToFirst()) {
            entity = this.toEntity(context, row);
        }

        if (row != null) {
            row.close();
        }

        return entity;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. The
     * column names must be the aliases from find's SELECT.
     */
    public ClientEntity toEntity(Context context, Cursor row) {
        long id = row.getLong(row.getColumnIndex("_id"));
        String uuid = row.getString(row.getColumnIndex("_entityUUId"));
        String clientfullname = row.getString(row.getColumnIndex("_clientFullName"));
        String clientphone = row.getString(row.getColumnIndex("_clientPhone"));
        // driverValue and rank are written and read as doubles, so 4.7 comes back as 4.7.
        double clientdrivervalue = row.getDouble(row.getColumnIndex("_clientDriverValue"));
        double clientrank = row.getDouble(row.getColumnIndex("_clientRank"));
        // The context passed in is handed to the new ClientEntity as well.
        return new ClientEntity(context, id, uuid, clientfullname, clientphone, clientdrivervalue, clientrank);
    }
}
