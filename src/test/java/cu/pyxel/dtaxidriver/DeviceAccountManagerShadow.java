package cu.pyxel.dtaxidriver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Robolectric's AccountManager refuses user data with null values, which a device accepts (it
 * reads them back as null); the app stores such values when a token field is unknown.
 */
@Implements(AccountManager.class)
public class DeviceAccountManagerShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle stored = new Bundle();
        // Null values are left out, so reading them back gives null as on a device. Other values
        // are stored as their string.
        if (userdata != null)
            for (String key : userdata.keySet())
                if (userdata.get(key) != null)
                    stored.putString(key, userdata.get(key).toString());
        // The password is passed on unchanged.
        return super.addAccountExplicitly(account, password, stored);
    }
}
