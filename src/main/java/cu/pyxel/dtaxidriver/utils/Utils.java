package cu.pyxel.dtaxidriver.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateFormat;

import cu.pyxel.dtaxidriver.common.Variables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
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
        // The set SharedPreferences returns must not be changed in place, and the copy allows it.
        // A missing key gives an empty set.
        return new HashSet<>(Variables.SettingsHandler.getSharedPreferences(context)
                .getStringSet(key, new HashSet<String>()));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        // Storing a fresh set keeps later changes to values out of the preferences. commit writes
        // synchronously, before this returns.
        Variables.SettingsHandler.getSharedPreferencesEditor(context)
                .putStringSet(key, new HashSet<>(values))
                .commit();
    }

    /**
     * Saves the image in the app's cache and gives its Uri, so it can be read like a picked one.
     */
    public static Uri getImageUri(Context context, Bitmap image) throws IOException {
        // The name is fixed, so each call overwrites the previous image and every Uri given points
        // at the latest one.
        File file = new File(context.getCacheDir(), "camera_image.png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so the file is released even if compress throws.
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * Day and month of the date, then its time in the device's 12 or 24-hour format, e.g.
     * "4 de Mayo, 3:00 PM".
     */
    public static String getDayMont(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is 0-based, as getMonthString expects. Day and month use the default time
        // zone.
        return calendar.get(Calendar.DAY_OF_MONTH) + " de " + DateConverter.getMonthString(calendar.get(Calendar.MONTH))
                + ", " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Roboto is Android's own sans-serif.
     */
    public static Typeface getRobotoTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0: only the package's presence is checked, and NameNotFoundException means it
            // is not installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
