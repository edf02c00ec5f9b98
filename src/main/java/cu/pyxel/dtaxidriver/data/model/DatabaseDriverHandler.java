package cu.pyxel.dtaxidriver.data.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;

import java.io.File;
import java.io.IOException;

/****************************************************************************************************
 *  CLASS NAME: DatabaseDriverHandler
 *  DESCRIPTION
 *      Handle the access, ether to read or write, to the driver's data warehouse.
 *
 ****************************************************************************************************/
public class DatabaseDriverHandler extends DatabaseHandler
{
    //  Members
    private boolean mCreateNow = false;
    /**
     * Held so the helper keeps a live reference to the callback registered in the constructor.
     */
    private DatabaseOpenHelper.DatabaseOpenHelperCallback mOpenCallback;
    private static DatabaseDriverHandler theInstance = null;

    //  Public methods
    /**
     *  METHOD: "getInstance()"
     *  DESCRIPTION
     *      Retrieve, as the constructor is private, the implemented singleton instance for this
     *      class "DATABASE DRIVER HANDLER".
     *  PARAMETERS
     *      ctx:  Current application context.
     *  RETURNS
     *      The instance.
     *
     ****************************************************************************************************/
    public static DatabaseDriverHandler getTheInstance(Context ctx)
    {
        // Check whether the instance has been previously created.
        if (theInstance == null)
        {
            //  If instance don't exists let create it.
            theInstance = new DatabaseDriverHandler(ctx);
        }

        return theInstance;
    }

    /**
     * Passing blnReload as true always closes the current instance and builds a new one, so
     * callers holding the old reference keep a closed handler whose helper and database are null.
     */
    public static DatabaseDriverHandler getTheInstance(Context ctx, boolean blnReload)
    {
        if (theInstance == null || blnReload)
        {
            destroyInstance();
            theInstance = new DatabaseDriverHandler(ctx);
        }

        return theInstance;
    }

    /**
     * Closes the connection and drops the singleton; the next getTheInstance call builds a fresh
     * handler with the storage path read at that moment.
     */
    public static void destroyInstance()
    {
        if (null != theInstance)
        {
            theInstance.close();
            theInstance.mOpenHelper = null;
            theInstance.mDatabase = null;
            theInstance = null;
        }
    }

    /**
     *  METHOD: "open()"
     *  DESCRIPTION
     *      Open a connection to the database as pre-requirement for data access, copying the
     *      bundled database from the assets first when it doesn't exist yet.
     *  RETURNS
     *      *TRUE*:   If successfully opened.
     *      *FALSE*:  If an error occurred copying or opening.
     *
     ****************************************************************************************************/
    @Override
    public boolean open()
    {
        // The copy target must match the path given to the helper in the constructor, or the
        // existence check below never becomes true and the assets are copied on every open.
        String externalStorage = Variables.getTheInstance().getStoragePath();

        //  If the database hasn't' been previously created let's do it.
        if(!new File(this.mOpenHelper.getDatabaseName()).exists())
        {
            try
            {
                LogHandler.writeInfoLog("DTAXI_DRIVER", "Coping driver database 'dtaxi_data' to external directory.");
                FileHandler.copyAssets(this.mContext,
                        "database/data",
                        externalStorage + FileHandler.DRIVER_DB_PATH + "dtaxi_data");
                LogHandler.writeInfoLog("DTAXI_DRIVER", "Database copied successfully.");
            }
            catch (IOException ex)
            {
                LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + DatabaseDriverHandler.class.getName() + ".open(): " + ex.getMessage());
                ex.printStackTrace();

                return false;
            }
        }

        // Reached both when the file already existed and after a successful copy; the helper then
        // opens the copied file instead of creating an empty one.
        return super.open();
    }


    //  Constructors / Destructors
    /**
     *  METHOD: "DatabaseDriverHandler(Context ctx)"
     *  DESCRIPTION
     *      Constructor of this current class as is forbidden to create instances out of the class
     *      body definition.
     *  PARAMETERS
     *      ctx:  Application current context.
     *
     ****************************************************************************************************/
    private DatabaseDriverHandler(final Context ctx)
    {
        // The database path is fixed at construction from the storage path, so a later change of
        // storage path needs getTheInstance with blnReload set to take effect.
        super(ctx,
                Variables.getTheInstance().getStoragePath() + FileHandler.DRIVER_DB_PATH + "dtaxi_data",
                20181);

        // Listen for the database events.
        this.mOpenCallback = new DatabaseOpenHelper.DatabaseOpenHelperCallback()
        {
            @Override
            public void onCreate(final SQLiteDatabase database)
            {
            }

            @Override
            public void onUpgrade(final SQLiteDatabase database, final int intOldVersion, final int intNewVersion)
            {
                LogHandler.writeInfoLog("DTAXI_DRIVER", "Nothing to upgrade on database for this version.");
            }

            @Override
            public void onOpen(final SQLiteDatabase database)
            {
                // Let open the database, as is not required any action at this time.
            }
        };
        // Registered after super() because the helper is created in the base constructor; if that
        // constructor swallowed an exception, mOpenHelper is null here.
        this.mOpenHelper.setListener(this.mOpenCallback);
    }
}
