package cu.pyxel.dtaxidriver.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import cu.pyxel.dtaxidriver.common.LogHandler;

/****************************************************************************************************
 *  CLASS NAME: DatabaseHandler
 *  DESCRIPTION
 *      Handle the access, ether to read or write, to a data warehouse.
 *
 ****************************************************************************************************/
public class DatabaseHandler
{
    // Members
    protected Context mContext;
    protected DatabaseOpenHelper mOpenHelper;
    protected SQLiteDatabase mDatabase;

    /** Constructors/Destructor **/
    protected DatabaseHandler(final Context ctx, @NonNull final String strFullPathDBName, final int dbVersion)
    {
        // Any exception while building the helper is caught and dropped, leaving mOpenHelper null
        // so that later open() or close() calls fail.
        try
        {
            this.mContext = ctx;
            this.mOpenHelper = new DatabaseOpenHelper(ctx, strFullPathDBName, dbVersion);
        }
        catch (Exception ex)
        {
            String strMessage = ex.getMessage();
        }
    }

    /** Public methods **/
    /** METHOD
     *  NAME:
     *      "isOpen()"
     *  DESCRIPTION:
     *      Check whether the adapter is opened.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Returns "TRUE", if connection to the database has been previously opened ether "FALSE"
     *      otherwise.
     *
     ****************************************************************************************************/
    public boolean isOpen()
    {
        // True only after a successful open() and before close(); a null reference counts as
        // closed.
        return (null != this.mDatabase && this.mDatabase.isOpen());
    }

    /** METHOD
     *  NAME:
     *      "open()"
     *  DESCRIPTION:
     *      Open a connection to the database as pre-requirement for data access.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Returns "TRUE" if the database is open, "FALSE" if an error occurred.
     *  NOTE:
     *      To obtain a reference to the database it invokes the "getWritableDatabase()" method from
     *      our its helper class (DatabaseOpenHelper.java).
     *
     ****************************************************************************************************/
    public boolean open()
    {
        try
        {
            // Repeated calls reuse the existing connection, so every execute method can call
            // open() first without reopening.
            if(!this.isOpen())
            {
                this.mDatabase = this.mOpenHelper.getWritableDatabase();
            }
        }
        catch (Exception ex)
        {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + DatabaseHandler.class.getName() + ".open(): " + ex.getMessage());
            ex.printStackTrace();
            // Errors are logged and turned into false; callers in this class convert that into an
            // exception with a generic message.
            return false;
        }
        return true;
    }

    /** METHOD
     *  NAME:
     *      "close()"
     *  DESCRIPTION:
     *      Close the connection to the database to release resources.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void close()
    {
        // Closes the helper's database and clears the reference, so isOpen() returns false until
        // open() runs again.
        this.mOpenHelper.close();
        this.mDatabase = null;
    }

    /** METHOD
     *  NAME:
     *      "beginTransaction()"
     *  DESCRIPTION:
     *      Start a transaction for a set of queries.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void beginTransaction()
    {
        // No open() is attempted here; the caller must have opened the database first or mDatabase
        // is null.
        this.mDatabase.beginTransaction();
    }

    /** METHOD
     *  NAME:
     *      "setTransactionSuccessful()"
     *  DESCRIPTION:
     *      Successful a transaction for a set of queries.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void setTransactionSuccessful()
    {
        this.mDatabase.setTransactionSuccessful();
    }

    /** METHOD
     *  NAME:
     *      "endTransaction()"
     *  DESCRIPTION:
     *      End a transaction for a set of queries.
     *  PARAMETERS:
     *      Does not receive parameters.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void endTransaction()
    {
        // Must follow every beginTransaction, including on failure; changes are committed only if
        // setTransactionSuccessful was called in between.
        this.mDatabase.endTransaction();
    }

    /** METHOD
     *  NAME:
     *      "executePlainQuery()"
     *  DESCRIPTION:
     *      Perform every plain not paramerized query towards the database, which should not return
     *      data as result.
     *  PARAMETERS:
     *      strQueryText:   The sql sentence to be executed.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void executePlainQuery(String strQueryText) throws Exception
    {
        // Open connection to the database and if successful then proceed to perform the query.
        if (this.open())
        {
            // An empty query has nothing to execute.
            if(strQueryText.contentEquals(""))
            {
                // The database is opened before this check, so an empty query still opens the
                // connection; a null query throws a NullPointerException here.
                return;
            }
            try
            {
                // Perform the query and do not wait for return result.
                this.mDatabase.execSQL(strQueryText);
            }
            catch (Exception ex)
            {
                throw new Exception("Plain query couldn't been executed: " + strQueryText + " >> " + ex.getMessage());
            }
        }
        else
        {
            throw new Exception("Database couldn't been open");
        }
    }

    /** METHOD
     *  NAME:
     *      "executeParemetrizedQuery()"
     *  DESCRIPTION:
     *      Perform a parametrized query towards the database, returning the resulting rows.
     *  PARAMETERS:
     *      strQueryText:   The sql sentence to be executed.
     *      selectionArgs:  Values for the query parameters.
     *  RETURNS:
     *      A cursor over the result.
     *
     ****************************************************************************************************/
    public Cursor executeParemetrizedQuery(String strQueryText, String[] selectionArgs) throws Exception
    {
        // Open connection to the database and if successful then proceed to perform the query.
        if (!this.open())
        {
            throw new Exception("Database couldn't been open");
        }
        try
        {
            // The returned cursor belongs to the caller, who must close it.
            return this.mDatabase.rawQuery(strQueryText, selectionArgs);
        }
        catch (Exception ex)
        {
            // Declare an auxiliary string variable.
            String strParams = " with params: (";

            //  Make nice lines for the params to be beautifully add in a main string message.
            if(null != selectionArgs)
            {
                // Start looping the array.
                for (int i = 0; i < selectionArgs.length; i++)
                {
                    // Add every value to the string.
                    strParams += selectionArgs[i];

                    // If not the last string then add a separator char ",".
                    if(i < selectionArgs.length - 1)
                    {
                        strParams += ",";
                    }
                }
            }
            // A null argument array is reported as empty parentheses, for example "with params:
            // ()".
            strParams += ")";

            // Build the error message.
            throw new Exception("Parametrized query couldn't been executed: " + strQueryText + strParams + " >> " + ex.getMessage());
        }
    }

    /** METHOD
     *  NAME:
     *      "executeInsertQuery()"
     *  DESCRIPTION:
     *      Perform insertion query towards the database.
     *  PARAMETERS:
     *      strTableName:   Target table to place the data.
     *      contentValues:  Content values, like an associative array (Key => values) with the data
     *                      to be inserted into the table.
     *  RETURNS:
     *      *Insert row ID*:    If successfully inserted; an exception is thrown otherwise.
     *
     ****************************************************************************************************/
    public long executeInsertQuery(String strTableName, ContentValues contentValues) throws Exception
    {
        // Open connection to the database and if successful then proceed to perform the query.
        long lngInsertedRowID;

        // Unlike a failed query, a failed open is reported without the table name or values.
        if (!this.open())
        {
            throw new Exception("Database couldn't been open");
        }

        // Perform the insert query and wait for the inserted RowID.
        lngInsertedRowID = this.mDatabase.insert(strTableName, null, contentValues);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the error is raised
        // here with the values that were sent.
        if(lngInsertedRowID != -1)   // All went OK so let's return that ID.
        {
            return lngInsertedRowID;
        }
        else     //  Something wrong happened with the insert query.
        {
            // For keys "a" and "b" the message reads " with params: (a => 1,b => 2)".
            Object[] arrKeys = contentValues.keySet().toArray();

            //  Building SQL Parameters to report the error in a better way.
            String strParams = " with params: (";

            //  Start looping the array.
            for (int i = 0; i < arrKeys.length; i++)
            {
                // Add every value to the string.
                strParams += arrKeys[i] + " => " + contentValues.get((String) arrKeys[i]);

                //  If not the last string then add a separator char ",".
                if(i < arrKeys.length - 1)
                {
                    strParams += ",";
                }
            }
            strParams += ")";

            throw new Exception("Insertion query couldn't been executed over table " + strTableName + strParams);
        }
    }

    /** METHOD
     *  NAME:
     *      "executeUpdateQuery()"
     *  DESCRIPTION:
     *      Perform update query towards the database.
     *  PARAMETERS:
     *      strTableName:   Target table.
     *      contentValues:  Content values, like an associative array (Key => values) with the data
     *                      to be placed in the table.
     *      strWhere:       Parametrized where clause.
     *      strWhereArgs:   Parameters associated to the where clause.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void executeUpdateQuery(String strTableName, ContentValues contentValues, String strWhere, String[] strWhereArgs) throws Exception
    {
        // Open connection to the database and if successful then proceed to perform the query.
        if (!this.open())
        {
            // The number of affected rows is discarded, so matching no rows is not reported as an
            // error.
            throw new Exception("Database couldn't been open");
        }

        //  Perform the update query.
        this.mDatabase.update(strTableName, contentValues, strWhere, strWhereArgs);
    }

    /** METHOD
     *  NAME:
     *      "executeDeleteQuery()"
     *  DESCRIPTION:
     *      Perform delete query towards the database.
     *  PARAMETERS:
     *      strTableName:   Target table.
     *      strWhere:       Parametrized where clause.
     *      strWhereArgs:   Parameters associated to the where clause.
     *  RETURNS:
     *      Does not return value.
     *
     ****************************************************************************************************/
    public void executeDeleteQuery(String strTableName, String strWhere, String[] strWhereArgs) throws Exception
    {
        // Open connection to the database and if successful then proceed to perform the query.
        if (!this.open())
        {
            throw new Exception("Database couldn't been open");
        }
        // As with update, deleting zero rows is not an error and the count is discarded.
        this.mDatabase.delete(strTableName, strWhere, strWhereArgs);
    }
}
