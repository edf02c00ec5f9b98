/*
 * Gson-bound client record: SerializedName maps the JSON keys fullname, phone and _id to the
 * prefixed fields, exposed through read-only getters.
 */
package cu.pyxel.dtaxidriver.data.apidata;

import com.google.gson.annotations.SerializedName;

public class Client {

    @SerializedName("fullname")
    private String mFullname;
    @SerializedName("phone")
    private String mPhone;
    @SerializedName("_id")
    private String m_id;

    public String getFullname() {
        return mFullname;
    }

    public String getPhone() {
        return mPhone;
    }

    public String get_id() {
        return m_id;
    }

}
