/*
 * Re-registers the alarms of stored demands after the device finishes booting. On BOOT_COMPLETED,
 * and only while external storage is writable, it makes sure the shared Variables are loaded, then
 * walks the cursor of demands that have an alarm, loads each full entity by its _id and hands it
 * with its stored alarm value to ActionsCenter.setAlarmForDemand.
 */
package cu.pyxel.dtaxidriver.views.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            if (FileHandler.isExternalStorageWritable()) {

                LogHandler.writeInfoLog("DTAXI_DRIVER", "Setting alarms after device reboot.");
                // Set the alarms again, reading the demands from the database.
                Variables mVariables = Variables.getTheInstance();
                // Variables are loaded from the context only if not loaded already, before any
                // demand is read.
                if (!mVariables.wasVariablesLoaded())
                    mVariables.loadVariables(context);

                Cursor cursor = DemandEntity.mSqlManager.getThoseWithAlarm(context);
                // When moveToFirst returns false there are no rows, so nothing is scheduled, but a
                // non-null cursor is still closed below.
                if (cursor != null && cursor.moveToFirst()) {

                    int _id_col = cursor.getColumnIndex("_id");

                    do {
                        long entityId = cursor.getLong(_id_col);
                        DemandEntity mDemandEntity = DemandEntity.mSqlManager.findAsEntity(context, entityId);

                        // Rows whose entity cannot be loaded are skipped without stopping the
                        // loop.
                        if(mDemandEntity != null)
                            ActionsCenter.getTheInstance((DtaxiDriver) context.getApplicationContext()).setAlarmForDemand(mDemandEntity, mDemandEntity.getAlarm(), context, null);

                    } while (cursor.moveToNext());
                }

                if (cursor != null)
                    cursor.close();
            }
        }
    }
}
