/*
 * Gson-bound message pairing a type string with the Demand it carries.
 */
package cu.pyxel.dtaxidriver.data.apidata;

import com.google.gson.annotations.SerializedName;

public class MqttResponseDemand {

    @SerializedName("type")
    private String mType;
    @SerializedName("demand")
    private Demand mDemand;

    public Demand getDemand() {
        return mDemand;
    }

    public String getType() {
        return mType;
    }

}
