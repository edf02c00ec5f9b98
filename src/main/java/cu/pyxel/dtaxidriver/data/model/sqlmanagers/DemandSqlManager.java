package cu.pyxel.dtaxidriver.data.model.sqlmanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.data.model.DatabaseHandler;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.data.model.entities.Entity;
import cu.pyxel.dtaxidriver.type.DemandState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Persists Demand rows, scoped by the driverUser column; the filtered read and bulk-delete methods
 * take the driver from Variables, loading it on first use.
 */
public class DemandSqlManager extends EntitySqlManager {

    /**
     * Inserta un registro referido a una Demanda en la base de datos
     *
     * @param context Contexto para guardar el registro
     * @param entity  Registro que se desea guardar
     * @return Registro guardado
     * @throws Exception Excepcion arrojada si sucede un error al guardar el registro en la base de datos
     */
    public DemandEntity insert(Context context, Entity entity) throws Exception {
        try {
            // A null or empty uuid gets a fresh random UUID, so the uuid stored is always
            // non-empty and the caller's entity is changed in place.
            if (entity.getUUId() == null || entity.getUUId().contentEquals(""))
                entity.setUUId(UUID.randomUUID().toString());

            // The cast to DemandEntity throws ClassCastException for any other Entity; it is
            // caught below and rethrown as a plain Exception.
            long id = this.insert(context, entity.getUUId(), ((DemandEntity) entity).getDate(),
                    ((DemandEntity) entity).getStartLatitude(), ((DemandEntity) entity).getStartLongitude(),
                    ((DemandEntity) entity).getFinishLatitude(), ((DemandEntity) entity).getFinishLongitude(),
                    ((DemandEntity) entity).getClientId(), ((DemandEntity) entity).getAnnotations(),
                    ((DemandEntity) entity).getState(), ((DemandEntity) entity).getDriverAnnotations(),
                    ((DemandEntity) entity).getStartAddress(), ((DemandEntity) entity).getFinishAddress(),
                    ((DemandEntity) entity).getAlarm(), ((DemandEntity) entity).getDriverUser(),((DemandEntity) entity).getPrice());

            // Stores the row id returned by the insert on the same entity, which is also the
            // object returned.
            entity.setId(id);

            return (DemandEntity) entity;
        } catch (Exception ex) {
            // Every failure is logged and rethrown as a new Exception that keeps only the message,
            // so the original type and stack trace are lost.
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".insert(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".insert(): " + ex.getMessage());
        }
    }

    /**
     * Inserta un registro referido a una Demanda en la base de datos
     *
     * @param context          Contexto para guardar el registro
     * @param uuid             String que identifica al registro
     * @param date             Fecha del registro
     * @param startLatitude    Latitud del lugar de inicio
     * @param startLongitude   Longitud del lugar de inicio
     * @param finishLatitude   Latitud del lugar de llegada
     * @param finishLongitude  Longitud del lugar de llegada
     * @param clientId         Id del cliente que la realizó
     * @param annotations      Anotaciones del cliente
     * @param state            Estado de la Demanda
     * @param driverAnnotations Anotaciones del conductor
     * @param startAddress     Dirección de inicio
     * @param finishAddress    Dirección de llegada
     * @param alarmTimeBefore  Tiempo antes del evento para salir la notificacion, -1 si no tiene
     * @param driverUser       nombre del driver
     * @param price            Precio de la demanda
     * @return Id del registro guardado
     * @throws Exception Excepcion arrojada si sucede un error al guardar el registro en la base de datos
     */
    protected long insert(Context context, String uuid, long date, double startLatitude, double startLongitude,
                          double finishLatitude, double finishLongitude, long clientId, String annotations, String state,
                          String driverAnnotations, String startAddress, String finishAddress, int alarmTimeBefore, String driverUser, Double price) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("date", date);
            values.put("startLatitude", startLatitude);
            values.put("startLongitude", startLongitude);
            values.put("finishLatitude", finishLatitude);
            values.put("finishLongitude", finishLongitude);
            values.put("clientId", clientId);
            values.put("annotations", annotations);
            values.put("state", state);
            values.put("driverAnnotations", driverAnnotations);
            values.put("startAddress", startAddress);
            values.put("finishAddress", finishAddress);
            values.put("driverUser", driverUser);
            values.put("price", price);
            // -1 means "no alarm": the column is left out so it stays NULL, which toEntity reads
            // back as -1 and getThoseWithAlarm filters on.
            if (alarmTimeBefore != -1)
                values.put("alarmTimeBefore", alarmTimeBefore);

            DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

            // Returns the id from executeInsertQuery unchanged, so any failure value it uses
            // reaches the caller as the id.
            return databaseHandler.executeInsertQuery("Demand", values);
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".insert(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".insert(): " + ex.getMessage());
        }
    }

    /**
     * Actualiza un registro de una Demanda en la base de datos
     *
     * @param context Contexto para actualizar el registro
     * @param entity  Registro que se desea actualizar
     * @throws Exception Excepcion arrojada si se produce un error al actualizar el registro en la base de datos
     */
    public void update(Context context, Entity entity) throws Exception {
        try {
            // Identifies the row by the local _id, not by uuid; an entity that was never inserted
            // or read back carries whatever id it was built with.
            this.update(context, entity.getId(), entity.getUUId(), ((DemandEntity) entity).getDate(),
                    ((DemandEntity) entity).getStartLatitude(), ((DemandEntity) entity).getStartLongitude(),
                    ((DemandEntity) entity).getFinishLatitude(), ((DemandEntity) entity).getFinishLongitude(),
                    ((DemandEntity) entity).getClientId(), ((DemandEntity) entity).getAnnotations(),
                    ((DemandEntity) entity).getState(), ((DemandEntity) entity).getDriverAnnotations(),
                    ((DemandEntity) entity).getStartAddress(), ((DemandEntity) entity).getFinishAddress(),
                    ((DemandEntity) entity).getAlarm(),((DemandEntity) entity ).getDriverUser(),((DemandEntity) entity).getPrice());
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".update(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".update(): " + ex.getMessage());
        }
    }

    /**
     * Actualiza un registro de una Demanda en la base de datos
     *
     * @param context          Contexto para actualizar el registro
     * @param id               Long que identifica al registro en la base de datos
     * @param uuid             String que identifica al registro
     * @param date             Fecha del registro
     * @param startLatitude    Latitud del punto de inicio
     * @param startLongitude   Longitud del punto de inicio
     * @param finishLatitude   Latitud del punto de llegada
     * @param finishLongitude  Longitud del punto de llegada
     * @param clientId         Id del cliente que la creo
     * @param annotations      Anotaciones del cliente
     * @param state            Estado de la Demanda
     * @param driverAnnotations Anotaciones del conductor
     * @param startAddress     Direccion de inicio
     * @param finishAddress    Direccion de llegada
     * @param alarmTimeBefore  Tiempo antes del evento en el cual se debe salir la notificacion, -1 si no tiene
     * @param driverUser       Nombre del conductor
     * @param price            Precio de la demanda
     * @throws Exception Excepcion arrojada si se produce un error al actualizar los datos de la Demanda
     */
    protected void update(Context context, long id, String uuid, long date, double startLatitude, double startLongitude,
                          double finishLatitude, double finishLongitude, long clientId, String annotations, String state,
                          String driverAnnotations, String startAddress, String finishAddress, int alarmTimeBefore, String driverUser,Double price)
            throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("date", date);
            values.put("startLatitude", startLatitude);
            values.put("startLongitude", startLongitude);
            values.put("finishLatitude", finishLatitude);
            values.put("finishLongitude", finishLongitude);
            values.put("clientId", clientId);
            values.put("annotations", annotations);
            values.put("state", state);
            values.put("driverAnnotations", driverAnnotations);
            values.put("startAddress", startAddress);
            values.put("finishAddress", finishAddress);
            values.put("driverUser", driverUser);
            values.put("price", price);
            // Unlike insert, an existing row with an alarm keeps its old alarmTimeBefore when -1
            // is passed, because the column is left out of the update rather than set to NULL.
            if (alarmTimeBefore != -1)
                values.put("alarmTimeBefore", alarmTimeBefore);

            DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

            // Matches by _id only, with no driverUser filter, unlike delete and the uuid lookups.
            databaseHandler.executeUpdateQuery("Demand",
                    values, "_id = ?", new String[]{Long.toString(id)});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".update(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".update(): " + ex.getMessage());
        }
    }

    /**
     * Elimina un registro referido a una Demanda en la base de datos
     *
     * @param context Contexto para eliminar el registro
     * @param entity  Registro que se desea eliminar
     * @throws Exception Excepcion arrojada si se produce un error al eliminar el registro de la Demanda
     */
    public void delete(Context context, Entity entity) throws Exception {
        try {
            // Deletes by the entity's own driverUser, not the logged-in user from Variables.
            this.delete(context, entity.getUUId(), ((DemandEntity) entity).getDriverUser());
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".delete(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".delete(): " + ex.getMessage());
        }
    }

    /**
     * Elimina un registro referido al una Demanda en la base de datos
     *
     * @param context Contexto para eliminar el registro
     * @param uuid    String que identifica al registro que se desaea eliminar
     * @param driverName Nombre del conductor
     * @throws Exception Excepcion arrojada si se produce un error al eliminar el registro de la Demanda
     */
    public void delete(Context context, String uuid, String driverName) throws Exception {
        try {
            DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

            // Both uuid and driverName must match; a row with the same uuid but another driver is
            // left untouched.
            databaseHandler.executeDeleteQuery("Demand",
                    "uuid = ? AND driverUser = ?", new String[]{uuid, driverName});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".delete(): " + ex.getMessage());
            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".delete(): " + ex.getMessage());
        }
    }

    /**
     * Busca un registro referido a una Demanda en la base de datos
     *
     * @param context Contexto para buscar el registro
     * @param id      Long que identifica al registro que se desea buscar
     * @return Cursor que representa al registro encontrado, o null si ocurre un error
     */
    public Cursor find(Context context, long id) {
        // Looks up by _id without any driver filter. The caller must close the returned cursor.
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.startAddress as _demandStartAddress, " +
                "demand.finishAddress as _demandFinishAddress, " +
                "demand.startLatitude as _demandStartLatitude, " +
                "demand.startLongitude as _demandStartLongitude, " +
                "demand.finishLatitude as _demandFinishLatitude, " +
                "demand.finishLongitude as _demandFinishLongitude, " +
                "demand.clientId as _demandClientId, " +
                "demand.annotations as _demandAnnotations, " +
                "demand.state as _demandState, " +
                "demand.driverAnnotations as _demandDriverAnnotations, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                "demand.driverUser as _demandDriverUser, " +
                "demand.price as _price" +
                " " +
                "FROM Demand as demand " +
                "WHERE _id = ? LIMIT 1";

        try {
            // A failed query is logged and turns into a null cursor; no exception is thrown.
            return databaseHandler.executeParemetrizedQuery(query, new String[]{Long.toString(id)});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".find(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Busca un registro referido a una Demanda del usuario actual en la base de datos
     *
     * @param context Contexto para buscar el registro
     * @param uuid    String que identifica el registro
     * @return Cursor que representa al registro encontrado, o null si ocurre un error
     */
    public Cursor find(Context context, String uuid) {
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // The WHERE clause refers to the column aliases, which SQLite allows. The column list must
        // keep every alias that toEntity reads.
        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.startAddress as _demandStartAddress, " +
                "demand.finishAddress as _demandFinishAddress, " +
                "demand.startLatitude as _demandStartLatitude, " +
                "demand.startLongitude as _demandStartLongitude, " +
                "demand.finishLatitude as _demandFinishLatitude, " +
                "demand.finishLongitude as _demandFinishLongitude, " +
                "demand.clientId as _demandClientId, " +
                "demand.annotations as _demandAnnotations, " +
                "demand.state as _demandState, " +
                "demand.driverAnnotations as _demandDriverAnnotations, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                "demand.driverUser as _demandDriverUser, " +
                "demand.price as _price" +
                " " +
                "FROM Demand as demand " +
                "WHERE _entityUUId = ? AND _demandDriverUser = ? " +
                "LIMIT 1";

        try {
            Variables variables = Variables.getTheInstance();
            // The user name comes from Variables and is loaded here on first use; the query needs
            // it as a bound parameter.
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            return databaseHandler.executeParemetrizedQuery(query, new String[]{uuid, variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".find(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Busca como entidad un registro referido a una Demanda en la base de datos
     *
     * @param context Contexto para buscar como entidad el registro
     * @param id      Long que identifica al registro
     * @return Entidad de una Demanda resultado, o null si no se encuentra
     */
    public DemandEntity findAsEntity(Context context, long id) {
        Cursor cursor = this.find(context, id);
        DemandEntity entity = null;

        // Covers both outcomes: find returned null after an error, or the cursor is empty. Either
        // way the result is null, and the cursor is always closed.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entity = this.toEntity(context, cursor);
            }
            cursor.close();
        }

        return entity;
    }

    /**
     * Busca como entidad un registro referido al una Demanda en la base de datos
     *
     * @param context Contexto para buscar como entidad el registro
     * @param uuid    String que identifica al registro
     * @return Entidad de una Demanda resultado, o null si no se encuentra
     */
    public DemandEntity findAsEntity(Context context, String uuid) {
        Cursor cursor = this.find(context, uuid);
        DemandEntity entity = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entity = this.toEntity(context, cursor);
            }
            cursor.close();
        }

        return entity;
    }

    /**
     * Obtiene un Cursor con todos los registros referidos a Demandas del usuario actual en la base de datos
     *
     * @param context Contexto para obtener el cursor
     * @return Cursor con todos los registros referidos a Demandas del usuario actual
     */
    public Cursor getAll(Context context) {
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // Returns every demand of the current user in no set order. The caller owns and must close
        // the cursor.
        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.startAddress as _demandStartAddress, " +
                "demand.finishAddress as _demandFinishAddress, " +
                "demand.startLatitude as _demandStartLatitude, " +
                "demand.startLongitude as _demandStartLongitude, " +
                "demand.finishLatitude as _demandFinishLatitude, " +
                "demand.finishLongitude as _demandFinishLongitude, " +
                "demand.clientId as _demandClientId, " +
                "demand.annotations as _demandAnnotations, " +
                "demand.state as _demandState, " +
                "demand.driverAnnotations as _demandDriverAnnotations, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                "demand.driverUser as _demandDriverUser, " +
                "demand.price as _price" +
                " " +
                "FROM Demand as demand" + " WHERE _demandDriverUser = ?";

        try {
            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            return databaseHandler.executeParemetrizedQuery(query,new String[]{variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getAll(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Convierte un Cursor con los datos extraidos de la base de datos referidos al registro de una Demanda en una Entidad
     *
     * @param context Contexto para realizar la transformacion
     * @param cursor  Cursor con los datos a trasformar
     * @return Entidad representativa al registro transformado
     */
    public DemandEntity toEntity(Context context, Cursor cursor) {
        // getColumnIndex returns -1 for a missing alias, and the getter then fails, so every query
        // passed here must select all of these aliases.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String uuid = cursor.getString(cursor.getColumnIndex("_entityUUId"));
        long date = cursor.getLong(cursor.getColumnIndex("_demandDate"));
        double startLatitude = cursor.getDouble(cursor.getColumnIndex("_demandStartLatitude"));
        double startLongtude = cursor.getDouble(cursor.getColumnIndex("_demandStartLongitude"));
        double finishLatitude = cursor.getDouble(cursor.getColumnIndex("_demandFinishLatitude"));
        double finishLongitude = cursor.getDouble(cursor.getColumnIndex("_demandFinishLongitude"));
        long clientId = cursor.getLong(cursor.getColumnIndex("_demandClientId"));
        String annotations = cursor.getString(cursor.getColumnIndex("_demandAnnotations"));
        String state = cursor.getString(cursor.getColumnIndex("_demandState"));
        String driverAnnotations = cursor.getString(cursor.getColumnIndex("_demandDriverAnnotations"));
        String startAddress = cursor.getString(cursor.getColumnIndex("_demandStartAddress"));
        String finishAddress = cursor.getString(cursor.getColumnIndex("_demandFinishAddress"));
        // Read as a string so that NULL can be told apart from a stored value: NULL or empty
        // becomes -1, the "no alarm" marker that insert and update also use.
        String alarmString = cursor.getString(cursor.getColumnIndex("_demandAlarmTimeBefore"));
        int alarm = TextUtils.isEmpty(alarmString) ? -1 : Integer.valueOf(alarmString);
        String driverUser = cursor.getString(cursor.getColumnIndex("_demandDriverUser"));
        // getDouble turns NULL into 0.0, so a demand stored without a price comes back with price
        // 0.0, not null.
        Double price = cursor.getDouble(cursor.getColumnIndex("_price"));

        return new DemandEntity(context, id, uuid, date, startLatitude, startLongtude, finishLatitude,
                finishLongitude, clientId, annotations, state, driverAnnotations, startAddress, finishAddress, alarm, driverUser, price);
    }

    /**
     * Devuelve un Cursor con todos los registros de Demandas cuyo estado este acorde con el proporcionado por parametro
     *
     * @param context  Contexto donde se desea obtener el cursor
     * @param state    Estado de las demandas con las que se desea trabajar
     * @param fromDate Fecha a partir de la cual se desea recibir datos
     * @return Cursor con todos los registros de demandas solicitados
     */
    public Cursor getByState(Context context, String state, long fromDate) {
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // demand.price is selected twice under the same _price alias; getColumnIndex resolves one
        // of them, and both hold the same value.
        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.startAddress as _demandStartAddress, " +
                "demand.finishAddress as _demandFinishAddress, " +
                "demand.startLatitude as _demandStartLatitude, " +
                "demand.startLongitude as _demandStartLongitude, " +
                "demand.finishLatitude as _demandFinishLatitude, " +
                "demand.finishLongitude as _demandFinishLongitude, " +
                "demand.clientId as _demandClientId, " +
                "demand.annotations as _demandAnnotations, " +
                "demand.state as _demandState, " +
                "demand.driverAnnotations as _demandDriverAnnotations, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                "demand.driverUser as _demandDriverUser, " +
                "demand.price as _price, " +
                "client.fullName as _clientFullName, " +
                "client.phone as _clientPhone, " +
                "client.driverValue as _clientDriverValue, " +
                "client.rank as _clientRank, " +
                "demand.price as _price" +
                " " +
                "FROM Demand as demand " +
                "JOIN Client as client ON client._id = _demandClientId " +
                "WHERE _demandState LIKE ? AND _demandDate >= ?" +
                " AND demand.driverUser = ?" +
                " ORDER BY _demandDate DESC";

        try {
            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            return databaseHandler.executeParemetrizedQuery(query, new String[]{state, Long.toString(fromDate), variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getByState(): " + ex.getMessage());

            return null;
        }
    }

    /**
     * Devuelve una lista con todos las Demandas que no han sido completadas
     *
     * @param context  Contexto donde se desea obtener la lista
     * @return Lista con todas las demandas solicitadas, o null si ocurre un error
     */
    public ArrayList<DemandEntity> getUnfinishedDemands(Context context) {
        ArrayList<DemandEntity> list = new ArrayList<>();
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // The inner JOIN drops any demand whose clientId has no Client row.
        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.startAddress as _demandStartAddress, " +
                "demand.finishAddress as _demandFinishAddress, " +
                "demand.startLatitude as _demandStartLatitude, " +
                "demand.startLongitude as _demandStartLongitude, " +
                "demand.finishLatitude as _demandFinishLatitude, " +
                "demand.finishLongitude as _demandFinishLongitude, " +
                "demand.clientId as _demandClientId, " +
                "demand.annotations as _demandAnnotations, " +
                "demand.state as _demandState, " +
                "demand.driverAnnotations as _demandDriverAnnotations, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                "demand.driverUser as _demandDriverUser, " +
                "demand.price as _price, " +
                "client.fullName as _clientFullName, " +
                "client.phone as _clientPhone, " +
                "client.driverValue as _clientDriverValue, " +
                "client.rank as _clientRank, " +
                "demand.price as _price" +
                " " +
                "FROM Demand as demand " +
                "JOIN Client as client ON client._id = _demandClientId " +
                "WHERE _demandState IN ?" + " AND demand.driverUser = ?" +
                " ORDER BY _demandDate";

        // The "IN ?" placeholder is replaced by hand because a single bound parameter cannot
        // expand into a list. The quoted values come from the DemandState enum, not from input.
        query = query.replace("IN ?", "IN (" +
                "'" + DemandState.STARTED.rawValue() + "', " +
                "'" + DemandState.IN_COURSE.rawValue() + "'" +
                ")");

        try {
            Cursor cursor;

            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            cursor = databaseHandler.executeParemetrizedQuery(query, new String[]{variables.getUserName()});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Inserting at list.size() appends, so the list keeps the query's
                        // ascending date order.
                        list.add(list.size(), this.toEntity(context, cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return list;
        } catch (Exception ex) {
            // The log line names getForDashboard, although the failure happened in this method.
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getForDashboard(): " + ex.getMessage());

            // A query error gives null, while an empty result gives an empty list, so callers must
            // handle both.
            return null;
        }
    }

    /**
     * Devuelve un Cursor con todos los registros de Demandas que se muestran en el Dashboard
     *
     * @param context Contexto donde se desea obtener el cursor
     * @return Cursor con todos los registros de Demandas seleccionados
     */
    public Cursor getForDashboard(Context context) {
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        try {
            // The dashboard states are picked by position in the demand_state_entries resource
            // array, so reordering that array changes which states are shown.
            String[] states = context.getResources().getStringArray(R.array.demand_state_entries);

            String query = "SELECT " +
                    "demand._id, " +
                    "demand.uuid as _entityUUId, " +
                    "demand.date as _demandDate, " +
                    "demand.startAddress as _demandStartAddress, " +
                    "demand.finishAddress as _demandFinishAddress, " +
                    "demand.startLatitude as _demandStartLatitude, " +
                    "demand.startLongitude as _demandStartLongitude, " +
                    "demand.finishLatitude as _demandFinishLatitude, " +
                    "demand.finishLongitude as _demandFinishLongitude, " +
                    "demand.clientId as _demandClientId, " +
                    "demand.annotations as _demandAnnotations, " +
                    "demand.state as _demandState, " +
                    "demand.driverAnnotations as _demandDriverAnnotations, " +
                    "demand.alarmTimeBefore as _demandAlarmTimeBefore, " +
                    "demand.driverUser as _demandDriverUser, " +
                    "demand.price as _price, " +
                    "client.fullName as _clientFullName, " +
                    "client.phone as _clientPhone, " +
                    "client.driverValue as _clientDriverValue, " +
                    "client.rank as _clientRank, " +
                    "demand.price as _price" +
                    " " +
                    "FROM Demand as demand " +
                    "JOIN Client as client ON client._id = _demandClientId " +
                    "WHERE _demandState IN ?" + " AND demand.driverUser = ?" +
                    " ORDER BY _demandDate";

            // Indexes 1, 2, 4 and 5 are quoted into the SQL, so an array with fewer than six
            // entries throws here and the method returns null.
            query = query.replace("IN ?", "IN (" +
                    "'" + states[1] + "', " +
                    "'" + states[2] + "', " +
                    "'" + states[4] + "', " +
                    "'" + states[5] + "'" +
                    ")");

            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            return databaseHandler.executeParemetrizedQuery(query,new String[]{variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getForDashboard(): " + ex.getMessage());

            return null;
        }
    }

    /**
     * Cuenta las Demandas iniciadas o en curso del conductor indicado
     *
     * @param context    Contexto donde se realiza la consulta
     * @param driverUser Nombre del conductor
     * @return Cantidad de demandas, o -1 si no se pudo obtener
     */
    public Long getActualDemandsCount(Context context,String driverUser){
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // The state literals are written out here instead of taken from DemandState or the
        // resource array, so they must match the stored values exactly.
        String query = "SELECT COUNT(*) FROM \"Demand\" WHERE (Demand.state = 'STARTED' or Demand.state = 'IN_COURSE'" +
                ") and Demand.driverUser = ?";

        try {
            // A null cursor would throw NullPointerException, which is caught and gives -1. The
            // cursor is closed before the count is returned.
            Cursor cursor = databaseHandler.executeParemetrizedQuery(query,new String[]{driverUser});
            long count = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
            cursor.close();
            return count;
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getActualDemandsCount(): " + ex.getMessage());

            return -1L;
        }
    }

    /**
     * Devuelve un Cursor con todos los registros de Demandas que tienen alarma
     *
     * @param context Contexto donde se desea obtener el cursor
     * @return Cursor con todos los registros de Demandas seleccionados
     */
    public Cursor getThoseWithAlarm(Context context) {
        DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);

        // Only the id, uuid, date, state and alarm columns are selected, so toEntity cannot read
        // this cursor.
        String query = "SELECT " +
                "demand._id, " +
                "demand.uuid as _entityUUId, " +
                "demand.date as _demandDate, " +
                "demand.state as _demandState, " +
                "demand.alarmTimeBefore as _demandAlarmTimeBefore" +
                " " +
                "FROM Demand as demand " +
                "JOIN Client as client ON client._id = demand.clientId " +
                "WHERE (_demandState LIKE ? OR _demandState LIKE ?) AND _demandDate >= ?" +
                " AND _demandAlarmTimeBefore IS NOT NULL" +
                " AND demand.driverUser = ?" +
                " ORDER BY _demandDate";

        try {
            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            // Only demands dated from this moment on are returned, so alarms for past demands are
            // skipped.
            long now = Calendar.getInstance().getTimeInMillis();
            // States 1 and 2 of the resource array are bound as LIKE patterns.
            String[] states = context.getResources().getStringArray(R.array.demand_state_entries);

            return databaseHandler.executeParemetrizedQuery(query, new String[]{
                    states[1],
                    states[2],
                    Long.toString(now),
                    variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".getThoseWithAlarm(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Elimina todas las Demandas del usuario actual con el estado indicado
     *
     * @param context Contexto para eliminar los registros
     * @param state   Estado de las demandas a eliminar
     * @throws Exception Excepcion arrojada si se produce un error al eliminar los registros
     */
    public void deleteAllByState(Context context, String state) throws Exception {
        try {
            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);
            // An exact match on state: unlike getByState, no LIKE patterns apply.
            databaseHandler.executeDeleteQuery("Demand",
                    "state = ? AND driverUser = ?",
                    new String[]{state,variables.getUserName()});
        } catch (Exception ex) {
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".deleteAllByState(): " + ex.getMessage());

            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".deleteAllByState(): " + ex.getMessage());
        }
    }

    /**
     * Elimina las Demandas del usuario actual con los estados dados cuyo uuid no esta en la lista dada
     *
     * @param context Contexto para eliminar los registros
     * @param uuids   Lista SQL ya formada de uuids a conservar, por ejemplo ('a', 'b')
     * @param states  Estados de las demandas a eliminar
     * @throws Exception Excepcion arrojada si se produce un error al eliminar los registros
     */
    public void deleteAllByUuids(Context context, String uuids, List<DemandState> states) throws Exception {
        try {
            Variables variables = Variables.getTheInstance();
            if (!variables.wasVariablesLoaded())
                variables.loadVariables(context);

            // The quoted list is split into separate bound values instead of being placed into the
            // SQL. For example ('a', 'b') becomes two ? placeholders and args {a, b, user, states...}.
            String[] uuidValues = splitUuidList(uuids);
            String[] args = new String[uuidValues.length + 1 + states.size()];
            System.arraycopy(uuidValues, 0, args, 0, uuidValues.length);
            args[uuidValues.length] = variables.getUserName();
            for (int i = 0; i < states.size(); i++)
                args[uuidValues.length + 1 + i] = states.get(i).rawValue();
            // If the list is empty, the clause becomes "not in ()". SQLite accepts this, and it is
            // always true, so every demand of the current user in those states is deleted.
            String placeholders = TextUtils.join(", ", Collections.nCopies(uuidValues.length, "?"));

            DatabaseHandler databaseHandler = DatabaseDriverHandler.getTheInstance(context);
            databaseHandler.executeDeleteQuery("Demand",
                    "uuid not in (" + placeholders + ") AND driverUser = ? AND state in ("
                            + TextUtils.join(", ", Collections.nCopies(states.size(), "?")) + ")", args);
        } catch (Exception ex) {
            // The log and rethrow name deleteAllByState, although the failure happened in this
            // method.
            LogHandler.writeErrorLog("DTAXI_DRIVER",
                    "Exception catch in " + DemandSqlManager.class.getName() + ".deleteAllByState(): " + ex.getMessage());

            throw new Exception("Exception catch in " + DemandSqlManager.class.getName() + ".deleteAllByState(): " + ex.getMessage());
        }
    }

    /**
     * Separa una lista de uuids con formato ('a', 'b') en sus valores
     *
     * @param uuids Lista de uuids
     * @return Valores de la lista
     */
    private static String[] splitUuidList(String uuids) {
        // Strips at most one outer pair of parentheses. Input without them is still read as a
        // comma-separated list.
        String body = uuids.trim();
        if (body.startsWith("("))
            body = body.substring(1);
        if (body.endsWith(")"))
            body = body.substring(0, body.length() - 1);

        ArrayList<String> values = new ArrayList<>();
        // Splits on every comma, including commas inside quotes, so a quoted value that contains a
        // comma is broken into pieces.
        for (String part : body.split(",")) {
            String value = part.trim();
            if (value.isEmpty())
                continue;
            // Removes the outer single quotes and turns SQL's doubled quote back into one; for
            // example 'o''x' becomes o'x. Unquoted parts are kept as they are.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
                value = value.substring(1, value.length() - 1).replace("''", "'");
            values.add(value);
        }
        return values.toArray(new String[0]);
    }
}
