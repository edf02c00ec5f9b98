/*
 * Starts turn-by-turn navigation for a taxi demand in an external navigation app, chosen by a type
 * string saved in shared preferences. startNavigation reads that choice and sends control to
 * startOsmandNavigation, startMapsMeNavigation or startMagicEarthNavigation. The same three
 * methods serve as the NavigationAppDialog callback when no valid choice is stored. Each start
 * method first checks that its app's package is installed, and if not, shows an install prompt
 * through notFoundDialog. Otherwise it picks the route's endpoints from the demand state and the
 * current location held in the fields.
 */
package cu.pyxel.dtaxidriver.views.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import cu.pyxel.dtaxidriver.R;

import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.navigation.navigator.NavEngine;
import cu.pyxel.dtaxidriver.navigation.osmand.OsmAndHelper;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.utils.GeoMath;
import cu.pyxel.dtaxidriver.utils.NavigationAppDialog;
import cu.pyxel.dtaxidriver.utils.Utils;

/**
 * Not an Android Fragment: a plain object built per demand and location, whose Context must be an
 * Activity because startNavigation casts it back for the dialog.
 */
public class MapFragment implements NavigationAppDialog.NavigationDialogCallback {

    /**
     * Request code handed to OsmAndHelper along with the Activity.
     */
    private final int ACTION_CODE_OSMAND = 1881; // for osmand

    /**
     * Used for preferences, resources, the package manager, starting intents and building dialogs.
     */
    private Context mContext;
    /**
     * May be null; every start method then falls back to showing the current location, or does
     * nothing.
     */
    private DemandEntity mDemandEntity;
    /**
     * May be null; null skips the position update and every route that begins at the driver.
     */
    private Location mCurrentLocation;

    private OsmAndHelper osmAndHelper;

    /**
     * Fields are fixed here, so a new instance is needed when the demand or location changes.
     */
    public MapFragment(Activity context, DemandEntity demand, Location location) {
        mContext = context;
        mDemandEntity = demand;
        mCurrentLocation = location;

        // The missing-app listener does nothing; the install prompt is handled by the start
        // methods' own package checks instead.
        osmAndHelper = new OsmAndHelper(context, ACTION_CODE_OSMAND, new OsmAndHelper.OnOsmandMissingListener() {
            @Override
            public void osmandMissing() {

            }
        });
    }

    public void startNavigation() {
        // Feeds the last known position to the shared NavEngine singleton before any app is
        // launched.
        if (mCurrentLocation != null)
            NavEngine.getTheInstance().updatePosition(mCurrentLocation);

        // Preferences are stored in a private file named after the app_name string resource.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        String key = mContext.getResources().getString(R.string.sel_nav_app_key);
        // Null when no app has been chosen yet, so type.equals below throws NullPointerException,
        // which the catch turns into the picker dialog.
        String type = prefs.getString(key, null);

        try {
            if (type.equals(mContext.getResources().getString(R.string.type_osmand))) {
                startOsmandNavigation();
            } else if (type.equals(mContext.getResources().getString(R.string.type_maps_me))) {
                startMapsMeNavigation();
            } else if (type.equals(mContext.getResources().getString(R.string.type_magic_earth))) {
                startMagicEarthNavigation();
            } else {
                // An unrecognized stored type is routed to the same catch as a missing one.
                throw new Exception("");
            }
        } catch (Exception e) {
            // Also catches anything thrown inside the chosen start method, such as
            // DemandState.valueOf rejecting an unknown state name, so those cases reopen the
            // picker too.
            new NavigationAppDialog((Activity) mContext, false)
                    .showDialog(this);
        }

    }

    @Override
    public void startOsmandNavigation() {
        boolean isOsmandAppInstalled = Utils.isPackageInstalled("net.osmand", mContext.getPackageManager());
        // Logs the demand and location before branching, for diagnosis.
        Log.i("☺☻♥♦♣♠ osmand ♠♣♦☺☻♥", "Demand: " + mDemandEntity + " | " + "Location: " + mCurrentLocation);

        if (!isOsmandAppInstalled) {
            showOsmandDialog();
        } else {
            // A coordinate of exactly 0.0 counts as missing; e.g. a demand with start latitude 0.0
            // only gets the current location shown, not a route.
            if (
                    mDemandEntity == null ||
                            mDemandEntity.getStartLatitude() == 0.0D ||
                            mDemandEntity.getStartLongitude() == 0.0D ||
                            mDemandEntity.getFinishLatitude() == 0.0D ||
                            mDemandEntity.getFinishLongitude() == 0.0D
            ) {
                // When the location is also null, this method does nothing.
                if (mCurrentLocation != null)
                    osmAndHelper.showLocation(
                            GeoMath.formatearDecimales(mCurrentLocation.getLatitude(), 5),
                            GeoMath.formatearDecimales(mCurrentLocation.getLongitude(), 5));
            } else {
                String labelFrom = null, labelTo = null;
                double latTo = 0, lonTo = 0;
                double latFrom = 0, lonFrom = 0;

                // Becomes true only when both endpoints were filled in; it gates the navigate call
                // below.
                boolean sw = false;
                // valueOf throws IllegalArgumentException for a state string that is not an enum
                // constant.
                DemandState state = DemandState.valueOf(mDemandEntity.getState());
                switch (state) {
                    // Trip under way: route from the driver's position to the demand's finish.
                    case IN_COURSE:
                        if (mCurrentLocation != null) {
                            labelFrom = "Mi posicion";
                            lonFrom = mCurrentLocation.getLongitude();
                            latFrom = mCurrentLocation.getLatitude();

                            labelTo = mDemandEntity.getFinishAddress();
                            latTo = mDemandEntity.getFinishLatitude();
                            lonTo = mDemandEntity.getFinishLongitude();
                            sw = true;
                        }
                        break;
                    // Before pickup: route from the driver's position to the demand's start.
                    case STARTED:
                        if (mCurrentLocation != null) {
                            labelFrom = "Mi posicion";
                            lonFrom = mCurrentLocation.getLongitude();
                            latFrom = mCurrentLocation.getLatitude();

                            labelTo = mDemandEntity.getStartAddress();
                            latTo = mDemandEntity.getStartLatitude();
                            lonTo = mDemandEntity.getStartLongitude();
                            sw = true;
                        }
                        break;
                    // No route is built for this state.
                    case $UNKNOWN:
                        break;
                    // Any other state previews the whole trip, start to finish, without the
                    // driver's position.
                    default:
                        labelFrom = mDemandEntity.getStartAddress();
                        lonFrom = mDemandEntity.getStartLongitude();
                        latFrom = mDemandEntity.getStartLatitude();

                        labelTo = mDemandEntity.getFinishAddress();
                        latTo = mDemandEntity.getFinishLatitude();
                        lonTo = mDemandEntity.getFinishLongitude();
                        sw = true;
                }

                // Coordinates are passed through GeoMath.formatearDecimales with 5 decimals; the
                // route is requested for the "car" profile.
                if (sw)
                    osmAndHelper.navigate(
                            labelFrom,
                            GeoMath.formatearDecimales(latFrom, 5),
                            GeoMath.formatearDecimales(lonFrom, 5),
                            labelTo,
                            GeoMath.formatearDecimales(latTo, 5),
                            GeoMath.formatearDecimales(lonTo, 5),
                            "car",
                            true);
            }
        }
    }

    @Override
    public void startMapsMeNavigation() {
        boolean isMapsMeAppInstalled = Utils.isPackageInstalled("com.mapswithme.maps.pro", mContext.getPackageManager());

        // The endpoint rules match startOsmandNavigation, but here sw starts true and each branch
        // that lacks data sets it false.
        if (!isMapsMeAppInstalled) {
            showMapsmeDialog();
        } else if (mDemandEntity != null &&
                mDemandEntity.getStartLatitude() != 0.0D &&
                mDemandEntity.getStartLongitude() != 0.0D &&
                mDemandEntity.getFinishLatitude() != 0.0D &&
                mDemandEntity.getFinishLongitude() != 0.0D) {
            String labelFrom = null, labelTo = null;
            double latTo = 0, lonTo = 0;
            double latFrom = 0, lonFrom = 0;
            // Sent as the "router" extra of the route intent.
            String engine = "vehicle";

            boolean sw = true;
            DemandState state = DemandState.valueOf(mDemandEntity.getState());
            switch (state) {
                case IN_COURSE:
                    if (mCurrentLocation != null) {
                        labelFrom = "Mi posicion";
                        lonFrom = mCurrentLocation.getLongitude();
                        latFrom = mCurrentLocation.getLatitude();

                        labelTo = mDemandEntity.getFinishAddress();
                        latTo = mDemandEntity.getFinishLatitude();
                        lonTo = mDemandEntity.getFinishLongitude();
                    } else {
                        sw = false;
                    }
                    break;
                case STARTED:
                    if (mCurrentLocation != null) {
                        labelFrom = "Mi posicion";
                        lonFrom = mCurrentLocation.getLongitude();
                        latFrom = mCurrentLocation.getLatitude();

                        labelTo = mDemandEntity.getStartAddress();
                        latTo = mDemandEntity.getStartLatitude();
                        lonTo = mDemandEntity.getStartLongitude();
                    } else {
                        sw = false;
                    }
                    break;
                case $UNKNOWN:
                    sw = false;
                    break;
                default:
                    labelFrom = mDemandEntity.getStartAddress();
                    latFrom = mDemandEntity.getStartLatitude();
                    lonFrom = mDemandEntity.getStartLongitude();

                    labelTo = mDemandEntity.getFinishAddress();
                    latTo = mDemandEntity.getFinishLatitude();
                    lonTo = mDemandEntity.getFinishLongitude();
            }
            // The route is requested through an explicit action string with extras, not a URI.
            if (sw) {
                Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
                intent.putExtra("saddr", labelFrom);
                // Start coordinates equal to 0.0 are left out of the intent.
                if (latFrom != 0.0D) {
                    intent.putExtra("lat_from", latFrom);
                }
                if (lonFrom != 0.0D) {
                    intent.putExtra("lon_from", lonFrom);
                }
                // Destination extras are always added, since the guard above keeps them non-zero.
                intent.putExtra("daddr", labelTo);
                intent.putExtra("lat_to", latTo);
                intent.putExtra("lon_to", lonTo);
                intent.putExtra("router", engine);

                // Throws ActivityNotFoundException if no activity handles the action.
                mContext.startActivity(intent);
            }
        } else {
            // Incomplete demand data: only the current position is shown, and nothing happens when
            // it is null.
            if (mCurrentLocation != null) {
                Intent intent = new Intent("com.mapswithme.maps.pro.action.SHOW_ON_MAP");
                // As above, a 0.0 value is left out of the intent.
                if (mCurrentLocation.getLatitude() != 0.0D) {
                    intent.putExtra("lat", mCurrentLocation.getLatitude());
                }
                if (mCurrentLocation.getLongitude() != 0.0D) {
                    intent.putExtra("lon", mCurrentLocation.getLongitude());
                }

                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void startMagicEarthNavigation() {
        boolean isMagicEarthAppInstalled = Utils.isPackageInstalled("com.generalmagic.magicearth", mContext.getPackageManager());

        // Unlike the other two, an incomplete demand here launches nothing at all.
        if (!isMagicEarthAppInstalled) {
            showMagicEarthDialog();
        } else if (mDemandEntity != null &&
                mDemandEntity.getStartLatitude() != 0.0D &&
                mDemandEntity.getStartLongitude() != 0.0D &&
                mDemandEntity.getFinishLatitude() != 0.0D &&
                mDemandEntity.getFinishLongitude() != 0.0D
        ) {
            // Only the destination reaches the URI below, so the start values assigned in the
            // switch go no further.
            String labelFrom, labelTo;
            double latTo = 0, lonTo = 0;
            double latFrom, lonFrom;

            // Same state rules as startOsmandNavigation: true only when a route can be built.
            boolean sw = false;
            DemandState state = DemandState.valueOf(mDemandEntity.getState());
            switch (state) {
                case IN_COURSE:
                    if (mCurrentLocation != null) {
                        lonFrom = mCurrentLocation.getLongitude();
                        latFrom = mCurrentLocation.getLatitude();

                        labelTo = mDemandEntity.getFinishAddress();
                        latTo = mDemandEntity.getFinishLatitude();
                        lonTo = mDemandEntity.getFinishLongitude();
                        sw = true;
                    }
                    break;
                case STARTED:
                    if (mCurrentLocation != null) {
                        lonFrom = mCurrentLocation.getLongitude();
                        latFrom = mCurrentLocation.getLatitude();

                        labelTo = mDemandEntity.getStartAddress();
                        latTo = mDemandEntity.getStartLatitude();
                        lonTo = mDemandEntity.getStartLongitude();
                        sw = true;
                    }
                    break;
                case $UNKNOWN:
                    break;
                default:
                    labelFrom = mDemandEntity.getStartAddress();
                    latFrom = mDemandEntity.getStartLatitude();
                    lonFrom = mDemandEntity.getStartLongitude();

                    labelTo = mDemandEntity.getFinishAddress();
                    latTo = mDemandEntity.getFinishLatitude();
                    lonTo = mDemandEntity.getFinishLongitude();
                    sw = true;
            }

            if (sw) {
                // %s formats each double with Double.toString, so 23.1 becomes "23.1"; the URI
                // carries just the destination and leaves routing from the current position to the
                // app.
                Uri gmmIntentUri = Uri.parse(String.format("magicearth://?drive_to&lat=%s&lon=%s", latTo, lonTo));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mContext.startActivity(mapIntent);
            }
        }

    }

    /**
     * Builds, but does not show, a prompt whose only button opens a store web page for the given
     * package and version; the result replaces notFoundDialog.
     */
    public void createNotFoundDialogApklis(String typeName, String packageName, String version) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage("Parece que no tienes " + typeName + " instalado.")
                .setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no-argument Handler posts on the looper of the click thread, and the
                        // page opens 1.5 seconds after the click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.apklis.cu/es/application/" + packageName + "/" + version));
                                mContext.startActivity(intent);
                            }
                        }, 1500);
                        // Dismisses at once, so the dialog is gone before the delayed page launch
                        // runs.
                        dialog.dismiss();
                    }
                });
        // Callers must call show() on notFoundDialog after this.
        notFoundDialog = dlgAlert.create();
    }

    /**
     * Same flow as createNotFoundDialogApklis, but the page is a Play Store details page keyed
     * only by the package id in store.
     */
    public void createNotFoundDialogPlayStore(String typeName, String store, String actionRoute) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setMessage("Parece que no tienes " + typeName + " instalado.")
                .setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // actionRoute is not part of this URL.
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + store + "&hl=en"));
                                mContext.startActivity(intent);
                            }
                        }, 1500);
                        dialog.dismiss();
                    }
                });
        notFoundDialog = dlgAlert.create();
    }

    /**
     * Holds only the last prompt created; each show method rebuilds it just before showing it.
     */
    private AlertDialog notFoundDialog;

    /**
     * Called by startOsmandNavigation when its package check fails.
     */
    public void showOsmandDialog() {
        String store = "net.osmand";
        String version = "3.3.7";
        createNotFoundDialogApklis("OSMAND", store, version);
        // Works only because the create call above has just set the field.
        notFoundDialog.show();
    }

    /**
     * Uses the package that startMapsMeNavigation checks, so installing from the prompt satisfies
     * that check.
     */
    public void showMapsmeDialog() {
        String store = "com.mapswithme.maps.pro";
        String version = "9.8.0-Google";
        createNotFoundDialogApklis("Maps.Me", store, version);
        notFoundDialog.show();
    }

    public void showMagicEarthDialog() {
        String store = "com.generalmagic.magicearth";
        String version = "9.8.0-Google";
        // The version string lands in actionRoute, which the Play Store URL does not use.
        createNotFoundDialogPlayStore("Magic Earth", store, version);
        notFoundDialog.show();
    }
}
