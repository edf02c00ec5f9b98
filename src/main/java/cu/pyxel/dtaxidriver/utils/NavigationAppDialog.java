/*
 * Shows a list of three navigation apps and reports the chosen one through a callback. When
 * rememberChoice is set, the choice is also stored in the app's private preferences before the
 * callback runs.
 */
package cu.pyxel.dtaxidriver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import cu.pyxel.dtaxidriver.R;

/**
 * Lets the driver choose the navigation app: OsmAnd, Maps.me or Magic Earth. Opened from the
 * settings, the choice is kept as the preferred app, which the map reads under sel_nav_app_key;
 * opened from the map, it is used this once.
 */
public class NavigationAppDialog {

    private final Activity mActivity;
    private final boolean mRememberChoice;

    public NavigationAppDialog(Activity activity, boolean rememberChoice) {
        mActivity = activity;
        mRememberChoice = rememberChoice;
    }

    public void showDialog(final NavigationDialogCallback callback) {
        // names, types and the switch cases share one order: index 0 is OsmAnd, 1 is Maps.me and 2
        // is Magic Earth, so any reordering must change all three together.
        final String[] names = {
                mActivity.getString(R.string.osman_app),
                mActivity.getString(R.string.maps_me_app),
                mActivity.getString(R.string.magic_earth_app)
        };
        final String[] types = {
                mActivity.getString(R.string.type_osmand),
                mActivity.getString(R.string.type_maps_me),
                mActivity.getString(R.string.type_magic_earth)
        };

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.choose_navigation_app)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRememberChoice) {
                            // The preferences file is named after the app_name string. The type
                            // goes under sel_nav_app_key and the display name under
                            // key_current_navigation; apply() writes asynchronously.
                            SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getString(R.string.app_name), Context.MODE_PRIVATE);
                            prefs.edit()
                                    .putString(mActivity.getString(R.string.sel_nav_app_key), types[which])
                                    .putString(mActivity.getString(R.string.key_current_navigation), names[which])
                                    .apply();
                        }

                        // which can only be 0 to 2 because the list has three items, so no default
                        // case is reached.
                        switch (which) {
                            case 0:
                                callback.startOsmandNavigation();
                                break;
                            case 1:
                                callback.startMapsMeNavigation();
                                break;
                            case 2:
                                callback.startMagicEarthNavigation();
                                break;
                        }
                    }
                })
                .show();
    }

    public interface NavigationDialogCallback {
        void startOsmandNavigation();

        void startMapsMeNavigation();

        void startMagicEarthNavigation();
    }
}
