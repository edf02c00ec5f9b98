package cu.pyxel.dtaxidriver.utils;

import android.content.Context;

import cu.pyxel.dtaxidriver.common.Variables;

import java.util.HashSet;
import java.util.Set;

/**
 * Small helpers shared by the screens and the actions.
 */
public class Utils {

    /**
     * A copy of the string set kept in preferences under the key, empty when there is none; change
     * it freely and store it back with putStringSet.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return new HashSet<>(Variables.SettingsHandler.getSharedPreferences(context)
                .getStringSet(key, new HashSet<String>()));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        Variables.SettingsHandler.getSharedPreferencesEditor(context)
                .putStringSet(key, new HashSet<>(values))
                .commit();
    }
}
