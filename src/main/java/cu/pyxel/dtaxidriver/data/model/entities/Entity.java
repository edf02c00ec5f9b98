/*
 * Base for the database entities: it holds a numeric id that defaults to -1 when a constructor
 * takes no id, a uuid, and a context, and it fills the first two slots of the string array that
 * subclasses use for Parcelable. Subclasses append their own slots after
 * getDataForParcelingLength() and read them back from that offset.
 */
package cu.pyxel.dtaxidriver.data.model.entities;

import android.content.Context;
import android.os.Parcelable;

/****************************************************************************************************
 *  CLASS NAME: Entity
 *  DESCRIPTION
 *      Is a representation of a entity into the database.
 *
 ****************************************************************************************************/
public abstract class Entity implements Parcelable
{
    //  Members
    protected long mId = -1L;
    protected String mUUId;
    protected Context mContext;

    //  Getter/Setters
    public long getId()
    {
        return mId;
    }

    public void setId(long mId)
    {
        this.mId = mId;
    }

    public String getUUId() { return mUUId; }

    public void setUUId(String UUId) { this.mUUId = UUId; }

    /**
     * Subclass Parcel constructors call this one implicitly, so the context stays null there.
     */
    public Entity() {}

    //  Constructors / Destructors
    public Entity(Context ctx, long id, String uuid) {
        this.mContext = ctx;
        this.mId = id;
        this.mUUId = uuid;
    }

    public Entity(Context ctx, String uuid) {
        this.mContext = ctx;
        this.mUUId = uuid;
    }

    //  Public methods
    @Override
    public abstract String toString();

    protected String[] createDataForParceling() {
        // Slot 0 holds the id as a decimal string and slot 1 holds the uuid; the context is not
        // parceled.
        return new String[]{Long.toString(this.mId), this.mUUId};
    }

    protected void updateEntityFromParceledData(String[] data, Entity entity) {
        entity.setId(Long.parseLong(data[0]));
        entity.setUUId(data[1]);
    }

    /**
     * Must equal the length of the array returned by createDataForParceling.
     */
    protected int getDataForParcelingLength() {
        return 2;
    }

    //  Implementation of Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    }
}
