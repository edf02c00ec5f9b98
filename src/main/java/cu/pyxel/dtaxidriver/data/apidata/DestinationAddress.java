/*
 * Gson-bound destination address with its text and coordinates, exposed read-only.
 */
package cu.pyxel.dtaxidriver.data.apidata;

import com.google.gson.annotations.SerializedName;

public class DestinationAddress {

    @SerializedName("addressText")
    private String mAddressText;
    /**
     * Boxed coordinates stay null when the JSON leaves them out, so check before unboxing.
     */
    @SerializedName("latitude")
    private Double mLatitude;
    @SerializedName("longitude")
    private Double mLongitude;

    public String getAddressText() {
        return mAddressText;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

}
