package cu.pyxel.dtaxidriver.data.model;

/****************************************************************************************************
 *  CLASS NAME: DatabaseTrackingHandler
 *  DESCRIPTION
 *      Handle the access, ether to read or write, to the tracking's data ware.
 *
 ****************************************************************************************************/
public class DatabaseTrackingHandler extends DatabaseHandler
{
    //  Members
    private static DatabaseTrackingHandler theInstance;

    //  Public methods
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

    //  Constructors / Destructors
    /**
     *  METHOD: "DatabaseTrackingHandler()"
     *  DESCRIPTION
     *      Constructor of this current class as is forbidden to create instances out of the class
     *      body definition.
     *  PARAMETERS
     *      Does not receive parameters.
     *
     ****************************************************************************************************/
    protected DatabaseTrackingHandler()
    {
        // Builds a handler with no context, path or version, so any database operation depends on
        // how the helper copes with those values.
        super(null, null, 0);
    }
}
