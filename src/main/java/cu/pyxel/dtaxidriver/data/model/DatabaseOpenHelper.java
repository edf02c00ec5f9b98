package cu.pyxel.dtaxidriver.data.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Passes the SQLite lifecycle events on to a single optional listener, so handlers can react
 * without subclassing.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    // Members
    private DatabaseOpenHelperCallback mListener;

    // Constructor
    public DatabaseOpenHelper(final Context context,
                              final String name,
                              final int version)
    {
        // A null cursor factory selects the default cursors; the version given here decides
        // whether onCreate or onUpgrade runs on first access.
        super(context, name, null, version);
    }

    // Public methods
    public void setListener(final DatabaseOpenHelperCallback listener)
    {
        // Replaces any previous listener; passing null silences all callbacks.
        this.mListener = listener;
    }

    @Override
    public void onCreate(final SQLiteDatabase database)
    {
        if (this.mListener != null)
        {
            this.mListener.onCreate(database);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database,
                          final int oldVersion,
                          final int newVersion)
    {
        if (this.mListener != null)
        {
            this.mListener.onUpgrade(database, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase database)
    {
        // The base onOpen runs before the listener so its default handling happens first.
        super.onOpen(database);
        if (this.mListener != null)
        {
            this.mListener.onOpen(database);
        }
    }

    /**
     * Methods to be implemented by any listener of events.
     */
    public interface DatabaseOpenHelperCallback
    {
        /**
         * Callbacks to be invoked when an upgrade in database schema is requested.
         * @param database  Database object.
         * @param oldVersion    Current version.
         * @param newVersion    New requested version.
         */
        void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

        /**
         * Methods invoked when the database is being created.
         * @param database  Database object.
         */
        void onCreate(SQLiteDatabase database);

        /**
         * Methods invoked when the database is being open.
         * @param database  Database object.
         */
        void onOpen(SQLiteDatabase database);
    }
}
