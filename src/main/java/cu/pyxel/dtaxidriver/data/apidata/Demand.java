/*
 * Gson-bound demand record holding price, state, annotations, date, id, the client and the origin
 * and destination addresses as nested objects. Getters expose the fields read-only, and any key
 * missing from the JSON leaves its field null.
 */
package cu.pyxel.dtaxidriver.data.apidata;

import com.google.gson.annotations.SerializedName;

public class Demand {

    /**
     * Boxed Double, so a demand without a price reads as null rather than 0.0.
     */
    @SerializedName("price")
    private Double            mPrice;
    @SerializedName("state")
    private String            mState;
    @SerializedName("annotation")
    private String            mAnnotation;
    @SerializedName("client")
    private Client            mClient;
    @SerializedName("date")
    private String            mDate;
    @SerializedName("_id")
    private String            m_id;
    @SerializedName("originAddress")
    private OriginAddress      mOriginAddress;
    @SerializedName("destinationAddress")
    private DestinationAddress mDestinationAddress;
    /**
     * Bound by annotation like the other fields, even though the field names lack the m prefix.
     */
    @SerializedName("canceledType")
    private String canceledType;
    @SerializedName("driverAnnotation")
    private String driverAnnotation;

    public String getAnnotation() {
        return mAnnotation;
    }

    public Client getClient() {
        return mClient;
    }

    public String getDate() {
        return mDate;
    }

    public DestinationAddress getDestinationAddress() {
        return mDestinationAddress;
    }

    public OriginAddress getOriginAddress() {
        return mOriginAddress;
    }

    public Double getPrice() {
        return mPrice;
    }

    public String getState() {
        return mState;
    }

    public String get_id() {
        return m_id;
    }

    public String getCanceledType() {
        return canceledType;
    }

    public String getDriverAnnotation() {
        return driverAnnotation;
    }

}
