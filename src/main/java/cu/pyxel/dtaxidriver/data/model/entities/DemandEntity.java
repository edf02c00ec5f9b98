/*
 * Holds a taxi demand (date, start and finish coordinates and addresses, client id, annotations,
 * state, driver annotations, alarm, driver user and an optional price) and carries it through an
 * Android Parcel as one flat string array, in the same way as the other entities. The full
 * constructor takes the id and driver user as given; the two constructors without an id take the
 * driver user from the Variables singleton, loading it with the context first if it has not been
 * loaded yet. getClient resolves the related client through ClientEntity's static sql manager,
 * trying the numeric client id before the client uuid. Parceling writes the base id and uuid and
 * then 14 demand fields in a fixed order, which the read side mirrors slot for slot.
 */
package cu.pyxel.dtaxidriver.data.model.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.sqlmanagers.DemandSqlManager;
import cu.pyxel.dtaxidriver.data.providers.helpers.DemandContentProviderHelper;

import java.util.Calendar;

/****************************************************************************************************
 *  CLASS NAME: DemandEntity
 *  DESCRIPTION
 *      Represent a demand of taxi to the database.
 *
 ****************************************************************************************************/
public class DemandEntity extends Entity
{
    //  Members
    private long mDate;
    private double mStartLatitude;
    private double mStartLongitude;
    private double mFinishLatitude;
    private double mFinishLongitude;
    /**
     * getClient counts any value above -1, including 0, as a set client id.
     */
    private long mClientId;
    private String mAnnotations;
    private String mState;
    private String mDriverAnnotations;
    private String mStartAddress;
    private String mFinishAddress;
    /**
     * Starts at -1; the constructor that takes no alarm keeps this value.
     */
    private int mAlarm = -1;
    private String mClientUUID;
    private String mDriverUser;
    /**
     * Boxed, so a demand can have no price at all; the parcel carries that as a null slot.
     */
    private Double mPrice;
    /**
     * Number of demand slots appended after the base data; it must match the 14 slots written in
     * createDataForParceling and read in updateEntityFromParceledData.
     */
    private final int mDataLength = 14;
    /**
     * Both helpers are static and shared by every demand.
     */
    public static DemandSqlManager mSqlManager = new DemandSqlManager();
    public static DemandContentProviderHelper mContentProviderHelper = new DemandContentProviderHelper();

    //  Getter/Setters
    public long getDate()
    {
        return mDate;
    }

    public void setDate(long mDate)
    {
        this.mDate = mDate;
    }

    public double getStartLatitude()
    {
        return mStartLatitude;
    }

    public void setStartLatitude(double mStartLatitude)
    {
        this.mStartLatitude = mStartLatitude;
    }

    public double getStartLongitude()
    {
        return mStartLongitude;
    }

    public void setStartLongitude(double mStartLongitude)
    {
        this.mStartLongitude = mStartLongitude;
    }

    public double getFinishLatitude()
    {
        return mFinishLatitude;
    }

    public void setFinishLatitude(double mFinishLatitude)
    {
        this.mFinishLatitude = mFinishLatitude;
    }

    public double getFinishLongitude()
    {
        return mFinishLongitude;
    }

    public void setFinishLongitude(double mFinishLongitude)
    {
        this.mFinishLongitude = mFinishLongitude;
    }

    public long getClientId()
    {
        return mClientId;
    }

    public void setClientId(long mClientId)
    {
        this.mClientId = mClientId;
    }

    public String getAnnotations()
    {
        return mAnnotations;
    }

    public void setAnnotations(String mAnnotations)
    {
        this.mAnnotations = mAnnotations;
    }

    public String getState()
    {
        return mState;
    }

    public void setState(String mState)
    {
        this.mState = mState;
    }

    public String getDriverAnnotations()
    {
        return mDriverAnnotations;
    }

    public void setDriverAnnotations(String mDriverAnnotations)
    {
        this.mDriverAnnotations = mDriverAnnotations;
    }

    public String getStartAddress()
    {
        return mStartAddress;
    }

    public void setStartAddress(String mStartAddress)
    {
        this.mStartAddress = mStartAddress;
    }

    public String getFinishAddress()
    {
        return mFinishAddress;
    }

    public void setFinishAddress(String mFinishAddress)
    {
        this.mFinishAddress = mFinishAddress;
    }

    public int getAlarm()
    {
        return mAlarm;
    }

    public void setAlarm(int mAlarm)
    {
        this.mAlarm = mAlarm;
    }

    public String getDriverUser() { return mDriverUser; }

    public void setDriverUser(String mDriverUser) {
        this.mDriverUser = mDriverUser;
    }

    public Double getPrice() {
        return mPrice;
    }

    public void setPrice(Double price) {
        mPrice = price;
    }

    @Override
    public String toString() {
        // Calendar.toString gives a dump of the calendar's fields rather than a short formatted
        // date, so the output is long.
        Calendar aux = Calendar.getInstance();
        aux.setTimeInMillis(mDate);
        return "DEMAND: " + mId + " || " + aux.toString() + " || " + mUUId;
    }

    //  Constructors / Destructors
    public DemandEntity(Context ctx, long id, String uuid, long dateTime, double startLat, double startLong, double finishLat, double finishLong, long clientId, String annotations, String state, String driverAnnotations, String startAddress, String finishAddress, int alarm, String driverUser, Double price)
    {
        // The only constructor that sets the id and the driver user straight from its arguments.
        super(ctx, id, uuid);
        this.mDate = dateTime;
        this.mStartLatitude = startLat;
        this.mStartLongitude = startLong;
        this.mFinishLatitude = finishLat;
        this.mFinishLongitude = finishLong;
        this.mClientId = clientId;
        this.mAnnotations = annotations;
        this.mState = state;
        this.mDriverAnnotations = driverAnnotations;
        this.mStartAddress = startAddress;
        this.mFinishAddress = finishAddress;
        this.mAlarm = alarm;
        this.mDriverUser = driverUser;
        this.mPrice = price;
    }

    public DemandEntity(Context ctx, String uuid, long dateTime, double startLat, double startLong, double finishLat, double finishLong, long clientId, String annotations, String state, String driverAnnotations, String startAddress, String finishAddress, int alarm, Double price)
    {
        // No id is given here, so the id stays at Entity's -1 default.
        super(ctx, uuid);
        this.mDate = dateTime;
        this.mStartLatitude = startLat;
        this.mStartLongitude = startLong;
        this.mFinishLatitude = finishLat;
        this.mFinishLongitude = finishLong;
        this.mClientId = clientId;
        this.mAnnotations = annotations;
        this.mState = state;
        this.mDriverAnnotations = driverAnnotations;
        this.mStartAddress = startAddress;
        this.mFinishAddress = finishAddress;
        this.mAlarm = alarm;
        this.mPrice = price;

        // Variables is a singleton; it is loaded with this context only when it has not been
        // loaded yet, so the user name read next comes from loaded settings.
        Variables vars = Variables.getTheInstance();
        if (!vars.wasVariablesLoaded()) {
            vars.loadVariables(ctx);
        }
        this.mDriverUser = vars.getUserName();
    }

    /**
     * Takes no alarm, so mAlarm keeps its -1 default; otherwise it matches the constructor above.
     */
    public DemandEntity(Context ctx, String uuid, long dateTime, double startLat, double startLong, double finishLat, double finishLong, long clientId, String annotations, String state, String driverAnnotations, String startAddress, String finishAddress, Double price)
    {
        super(ctx, uuid);
        this.mDate = dateTime;
        this.mStartLatitude = startLat;
        this.mStartLongitude = startLong;
        this.mFinishLatitude = finishLat;
        this.mFinishLongitude = finishLong;
        this.mClientId = clientId;
        this.mAnnotations = annotations;
        this.mState = state;
        this.mDriverAnnotations = driverAnnotations;
        this.mStartAddress = startAddress;
        this.mFinishAddress = finishAddress;
        this.mPrice = price;

        Variables vars = Variables.getTheInstance();
        if (!vars.wasVariablesLoaded()) {
            vars.loadVariables(ctx);
        }
        this.mDriverUser = vars.getUserName();
    }

    /**
     *  METHOD: "DemandEntity(Parcel in)"
     *  DESCRIPTION
     *      Constructor for de-serialization of the entity from parceled data.
     *  PARAMETERS
     *      in: De-serialized data into a Parcel
     *
     ****************************************************************************************************/
    public DemandEntity(Parcel in) {
        // Sized as 2 base slots plus 14 demand slots, so 16. Entity's no-argument constructor runs
        // here, so mContext is not set for a demand rebuilt from a Parcel.
        String[] data = new String[this.getDataForParcelingLength()];

        // Parcel.readStringArray fills the array in place and expects its length to equal the
        // length that was written.
        in.readStringArray(data);
        this.updateEntityFromParceledData(data, this);
    }

    //  Public methods
    /**
     *  Defines CREATOR object and its constructor needed to de-parcelize object from parceled data.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DemandEntity createFromParcel(Parcel in) {
            return new DemandEntity(in);
        }

        @Override
        public DemandEntity[] newArray(int size) {
            return new DemandEntity[size];
        }
    };

    /**
     *  METHOD: "writeToParcel()"
     *  DESCRIPTION
     *      Convert the entity into a Parcel information.
     *  PARAMETERS
     *      out: Parcel to hold the information.
     *      flags: Flags for setting the behavior of the internal serialization.
     *
     ****************************************************************************************************/
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(this.createDataForParceling());
    }

    @Nullable
    public ClientEntity getClient()
    {
        // The numeric id wins when it is 0 or greater; at -1 the uuid is tried; with neither, null
        // is returned. The manager's lookup can also give null, hence the annotation.
        if (this.mClientId > -1L)
        {
            // The lookup uses this entity's context, which only the non-Parcel constructors set.
            return ClientEntity.mSqlManager.findAsEntity(this.mContext, this.mClientId);
        }
        else if (null != this.mClientUUID)
        {
            return ClientEntity.mSqlManager.findAsEntity(this.mContext, this.mClientUUID);
        }

        return null;
    }

    //  Private methods
    @Override
    protected void updateEntityFromParceledData(String[] data, Entity entity) {
        super.updateEntityFromParceledData(data, entity);
        // The offset comes from super, so demand data starts at index 2: date at 2, start address
        // 3, finish address 4, coordinates 5 to 8, client id 9, annotations 10, state 11, driver
        // annotations 12, alarm 13, driver user 14 and price 15.
        int datLength = super.getDataForParcelingLength();

        ((DemandEntity)entity).setDate(Long.parseLong(data[datLength]));
        ((DemandEntity)entity).setStartAddress(data[datLength + 1]);
        ((DemandEntity)entity).setFinishAddress(data[datLength + 2]);
        ((DemandEntity)entity).setStartLatitude(Double.parseDouble(data[datLength + 3]));
        ((DemandEntity)entity).setStartLongitude(Double.parseDouble(data[datLength + 4]));
        ((DemandEntity)entity).setFinishLatitude(Double.parseDouble(data[datLength + 5]));
        ((DemandEntity)entity).setFinishLongitude(Double.parseDouble(data[datLength + 6]));
        ((DemandEntity)entity).setClientId(Long.parseLong(data[datLength + 7]));
        ((DemandEntity)entity).setAnnotations(data[datLength + 8]);
        ((DemandEntity)entity).setState(data[datLength + 9]);
        ((DemandEntity)entity).setDriverAnnotations(data[datLength + 10]);
        ((DemandEntity)entity).setAlarm(Integer.parseInt(data[datLength + 11]));
        ((DemandEntity)entity).setDriverUser(data[datLength + 12]);
        ((DemandEntity)entity).setPrice(data[datLength + 13] == null ? null : Double.valueOf(data[datLength + 13]));
    }

    @Override
    protected String[] createDataForParceling() {
        String[] superData = super.createDataForParceling();
        int superLength = superData.length;
        String[] data = new String[superLength + this.mDataLength];

        System.arraycopy(superData, 0, data, 0, superLength);

        // The order here must mirror updateEntityFromParceledData slot for slot. Addresses come
        // before the coordinates, which differs from the order the fields are declared in, so any
        // new field must be added at the same index on both sides.
        data[superLength] = Long.toString(this.mDate);
        data[superLength + 1] = this.mStartAddress;
        data[superLength + 2] = this.mFinishAddress;
        data[superLength + 3] = Double.toString(this.mStartLatitude);
        data[superLength + 4] = Double.toString(this.mStartLongitude);
        data[superLength + 5] = Double.toString(this.mFinishLatitude);
        data[superLength + 6] = Double.toString(this.mFinishLongitude);
        // Date, coordinates, client id and alarm come from primitives, so their slots are never
        // null and the parse calls on the read side get a number string.
        data[superLength + 7] = Long.toString(this.mClientId);
        data[superLength + 8] = this.mAnnotations;
        data[superLength + 9] = this.mState;
        data[superLength + 10] = this.mDriverAnnotations;
        data[superLength + 11] = Integer.toString(this.mAlarm);
        data[superLength + 12] = this.mDriverUser;
        // mPrice is a boxed Double; a null price is written as a null string and read back as null.
        data[superLength + 13] = this.mPrice == null ? null : Double.toString(this.mPrice);

        return data;
    }

    @Override
    protected int getDataForParcelingLength() {
        // Must equal the length of the array built by createDataForParceling, which is 16.
        return super.getDataForParcelingLength() + this.mDataLength;
    }
}
