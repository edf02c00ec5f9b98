/*
 * Holds a client's full name, phone, driver value and rank on top of the id and uuid kept by
 * Entity, and carries them through an Android Parcel as one flat string array.
 * createDataForParceling takes the base array and appends the four client fields, while the Parcel
 * constructor sizes an array with getDataForParcelingLength, reads it, and lets
 * updateEntityFromParceledData fill the base slots before reading the client slots from the offset
 * where the base data ends. The static mSqlManager is shared by every instance and is what
 * DemandEntity uses to look up a demand's client.
 */
package cu.pyxel.dtaxidriver.data.model.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cu.pyxel.dtaxidriver.data.model.sqlmanagers.ClientSqlManager;

/****************************************************************************************************
 *  CLASS NAME: ClientEntity
 *  DESCRIPTION
 *      Represent a client, to whom a demand belongs, into the database.
 *
 ****************************************************************************************************/
public class ClientEntity extends Entity
{
    //  Members
    private String mFullName;
    private String mPhone;
    private double mDriverValue;
    private double mRank;
    /**
     * Number of client slots appended after the base data; it must match the slots written in
     * createDataForParceling and read in updateEntityFromParceledData, or the array read back has
     * a different length from the one written.
     */
    private final int mDataLength = 4;
    /**
     * Static, so one manager is shared by all clients and reachable without an instance.
     */
    public static ClientSqlManager mSqlManager = new ClientSqlManager();

    //  Getter/Setters
    public String getFullName()
    {
        return mFullName;
    }

    public void setFullName(String mFullName)
    {
        this.mFullName = mFullName;
    }

    public String getPhone()
    {
        return mPhone;
    }

    public void setPhone(String mPhone)
    {
        this.mPhone = mPhone;
    }

    public double getDriverValue()
    {
        return mDriverValue;
    }

    public void setDriverValue(double mDriverValue)
    {
        this.mDriverValue = mDriverValue;
    }

    public double getRank()
    {
        return mRank;
    }

    public void setRank(double mRank)
    {
        this.mRank = mRank;
    }

    @Override
    public String toString() {
        // Shows only id, name and uuid; phone, driver value and rank are left out.
        return "CLIENT: " + mId + " || " + mFullName + " || " + mUUId;
    }

    //  Constructors / Destructors
    public ClientEntity(Context ctx, String uuid, String fullName, String phone, double driverValue, double rank)
    {
        // No id is given here, so the id stays at the -1 default set in Entity.
        super(ctx, uuid);
        this.mFullName = fullName;
        this.mPhone = phone;
        this.mDriverValue = driverValue;
        this.mRank = rank;
    }

    public ClientEntity(Context ctx, long id, String uuid, String fullName, String phone, double driverValue, double rank)
    {
        super(ctx, id, uuid);
        this.mFullName = fullName;
        this.mPhone = phone;
        this.mDriverValue = driverValue;
        this.mRank = rank;
    }

    /**
     *  METHOD: "ClientEntity(Parcel in)"
     *  DESCRIPTION
     *      Constructor for de-serialization of the entity from parceled data.
     *  PARAMETERS
     *      in: De-serialized data into a Parcel
     *
     ****************************************************************************************************/
    public ClientEntity(Parcel in) {
        // Sized as 2 base slots plus 4 client slots, so 6. The Parcel constructor runs Entity's
        // no-argument constructor, so mContext is not set for a client rebuilt this way.
        String[] data = new String[this.getDataForParcelingLength()];

        // Parcel.readStringArray fills the given array in place and expects its length to equal
        // the length that was written.
        in.readStringArray(data);
        this.updateEntityFromParceledData(data, this);
    }

    //  Public methods
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ClientEntity createFromParcel(Parcel in) {
            return new ClientEntity(in);
        }

        @Override
        public ClientEntity[] newArray(int size) {
            return new ClientEntity[size];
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

    //  Private methods
    @Override
    protected void updateEntityFromParceledData(String[] data, Entity entity) {
        super.updateEntityFromParceledData(data, entity);
        // The offset is taken from super, not from this class, so it is 2: name sits at index 2,
        // phone at 3, driver value at 4 and rank at 5.
        int datLength = super.getDataForParcelingLength();

        ((ClientEntity)entity).setFullName(data[datLength]);
        ((ClientEntity)entity).setPhone(data[datLength + 1]);
        ((ClientEntity)entity).setDriverValue(Double.parseDouble(data[datLength + 2]));
        ((ClientEntity)entity).setRank(Double.parseDouble(data[datLength + 3]));
    }

    @Override
    protected String[] createDataForParceling() {
        String[] superData = super.createDataForParceling();
        int superLength = superData.length;
        String[] data = new String[superLength + this.mDataLength];

        System.arraycopy(superData, 0, data, 0, superLength);

        // Slots follow the base data in a fixed order that updateEntityFromParceledData reads back
        // by position; for example id 7 and uuid "u" give {"7", "u", name, phone, driverValue,
        // rank}.
        data[superLength] = this.mFullName;
        data[superLength + 1] = this.mPhone;
        // The two numbers come from primitives, so they are never null and Double.parseDouble can
        // read them back.
        data[superLength + 2] = Double.toString(this.mDriverValue);
        data[superLength + 3] = Double.toString(this.mRank);

        return data;
    }

    @Override
    protected int getDataForParcelingLength() {
        // Must equal the length of the array built by createDataForParceling, which is 6.
        return super.getDataForParcelingLength() + this.mDataLength;
    }

}
