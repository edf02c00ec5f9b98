/*
 * Keeps the driver's settings in memory in one process-wide instance and mirrors them to a private
 * SharedPreferences file through the nested SettingsHandler. loadVariables must run first: it
 * stores the Context that every setter later passes to SettingsHandler, then refreshes the fields
 * from preferences. Most keys get "_" plus the stored user name as a suffix, so each user name
 * sees its own values. A static helper also turns demand state codes into Spanish labels.
 */
package cu.pyxel.dtaxidriver.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import cu.pyxel.dtaxidriver.type.DemandState;

import org.oscim.core.GeoPoint;

public class Variables {

    /**
     * Created lazily by the first getTheInstance call and shared from then on.
     */
    private static Variables theInstance;
    private final String mApplicationType;

    private int mNavigation = 0;
    private Context mContext;

    private boolean mWasVariablesLoaded = false;
    /**
     * Used until loadVariables runs; it is the same default SettingsHandler.getStoragePath returns
     * when nothing is stored, and LogHandler builds its log folder from it.
     */
    private String mStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private boolean mIsAppFirstTimeOpen = true;
    private boolean mWasOnboardShown = false;
    /**
     * These defaults equal the fallbacks in SettingsHandler, so nothing changes on load when no
     * preferences exist.
     */
    private String mUserName = "noUser";
    private String mUserProfileImage;
    private boolean mIsUserLogged = false;

    private String mTravelMode = "car";
    private String mWeighting = "fastest";
    private String mRoutingAlgorithms = "astarbi";
    private boolean mDirectionsON = true;
    private int mZoomLevelMax = 22;
    private int mZoomLevelMin = 1;
    private int mLastZoomLevel = 8;
    /**
     * Null means no known location, as getMapLastLocation returns for stored zero coordinates.
     */
    private GeoPoint mLastLocation = null;

    private Variables() {
        mApplicationType = "TAXISTA";
    }

    public static Variables getTheInstance() {
        if (theInstance == null) {
            theInstance = new Variables();
        }
        return theInstance;
    }

    public boolean wasVariablesLoaded() {
        return mWasVariablesLoaded;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public void setWasOnboardShown(boolean value) {
        mWasOnboardShown = value;
        // Writes under the current stored user name's key, using the Context saved by
        // loadVariables.
        SettingsHandler.setOnBoardShown(mContext, value);
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String name) {
        mUserName = name;
        // The name goes under the unsuffixed "user" key; per-user keys read later resolve with the
        // new name, while the other fields keep the previous values until loadVariables runs
        // again.
        SettingsHandler.setUserName(mContext, name);
    }

    public String getmUserProfileImage() {
        return mUserProfileImage;
    }

    public void setmUserProfileImage(String mUserProfileImage) {
        this.mUserProfileImage = mUserProfileImage;
        SettingsHandler.setProfileImage(mContext,mUserProfileImage);
    }

    public boolean isUserLogged() {
        return mIsUserLogged;
    }

    public void setIsUserLogged(boolean isUserLogged) {
        mIsUserLogged = isUserLogged;
        // The key uses the stored user name, so setUserName should come first when both change.
        SettingsHandler.setUserLogged(mContext, isUserLogged);
    }

    public String getApplicationType() { return mApplicationType; }

    public String getTravelMode() { return mTravelMode; }

    public String getWeighting(){ return mWeighting; }

    public boolean isDirectionsON() { return mDirectionsON; }

    /**
     * Each per-user read inside SettingsHandler looks up the stored user name itself, so all
     * loaded values belong to that same user.
     */
    public void loadVariables(Context context) {
        mContext = context;
        mWasVariablesLoaded = true;
        mStoragePath = SettingsHandler.getStoragePath(mContext);
        mIsAppFirstTimeOpen = SettingsHandler.isFirstTimeAppOpens(mContext);
        mWasOnboardShown = SettingsHandler.wasOnBoardShown(mContext);
        mUserName = SettingsHandler.getUserName(mContext);
        mIsUserLogged = SettingsHandler.isUserLogged(mContext);
        mTravelMode = SettingsHandler.getTravelMode(mContext);
        mWeighting = SettingsHandler.getTravelWeight(mContext);
        mRoutingAlgorithms = SettingsHandler.getRoutingAlgorithm(mContext);
        mZoomLevelMax = SettingsHandler.getMapMaxZoom(mContext);
        mZoomLevelMin = SettingsHandler.getMapMinZoom(mContext);
        mLastZoomLevel = SettingsHandler.getMapLastZoom(mContext);
        mLastLocation = SettingsHandler.getMapLastLocation(mContext);
        mUserProfileImage = SettingsHandler.getProfileImage(mContext);
    }

    /**
     * Maps a DemandState raw value to a display label; PENDING and SENDED both give "Pendiente",
     * NOATTENDED and NOACCOMPLISHED both give "Ignorada", and null or any other code gives null.
     */
    public static String getStateTranslated(String state) {
        if (state != null) {
            if (DemandState.STARTED.rawValue().equals(state)) {
                return "Comenzada";
            } else if (DemandState.IN_COURSE.rawValue().equals(state)) {
                return "EN CURSO";
            } else if (DemandState.PENDING.rawValue().equals(state) || DemandState.SENDED.rawValue().equals(state)) {
                return "Pendiente";
            } else if (DemandState.ASSIGNED.rawValue().equals(state)) {
                return "Asignada";
            } else if (DemandState.NOATTENDED.rawValue().equals(state) || DemandState.NOACCOMPLISHED.rawValue().equals(state)) {
                return "Ignorada";
            } else if (DemandState.ACCEPTED.rawValue().equals(state)) {
                return "Aceptada";
            } else if (DemandState.FINISHED.rawValue().equals(state)) {
                return "Finalizada";
            } else if (DemandState.CANCELED.rawValue().equals(state)) {
                return "Cancelada";
            }
        }
        return null;
    }

    /**
     * Thin wrappers over the private preferences file "dtaxiDriverSettings".
     */
    public static class SettingsHandler {

        /**
         * Every read and write in this class goes through this one file in private mode.
         */
        public static SharedPreferences getSharedPreferences(Context ctx) {
            return ctx.getSharedPreferences("dtaxiDriverSettings", Context.MODE_PRIVATE);
        }

        public static SharedPreferences.Editor getSharedPreferencesEditor(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            SharedPreferences.Editor e = sharedPreferences.edit();
            return e;
        }

        public static String getStoragePath(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            String storagePath = sharedPreferences.getString("storagePath", Environment.getExternalStorageDirectory().getAbsolutePath());
            return storagePath;
        }

        public static boolean isFirstTimeAppOpens(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            // With stored user "driver1" the key is "firstTime_driver1"; an absent key counts as
            // first time.
            boolean val = sharedPreferences.getBoolean("firstTime" + "_" +  getUserName(ctx), true);
            return val;
        }

        public static boolean wasOnBoardShown(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            boolean val = sharedPreferences.getBoolean("onboardShown" + "_" +  getUserName(ctx), false);
            return val;
        }

        public static void setOnBoardShown(Context ctx, boolean val) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor(ctx);
            editor.putBoolean("onboardShown" + "_" + getUserName(ctx), val);
            // commit writes synchronously and returns success, which is not checked here.
            editor.commit();
        }

        public static String getUserName(Context ctx) {
            // With no stored name every per-user key ends in "_noUser".
            return getSharedPreferences(ctx).getString("user", "noUser");
        }

        public static void setUserName(Context ctx, String val) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor(ctx);
            editor.putString("user", val);
            editor.commit();
        }
        public static String getProfileImage(Context ctx) {
            // Falls back to "noUser" as well when no image is stored.
            return getSharedPreferences(ctx).getString("userImg", "noUser");
        }

        public static void setProfileImage(Context ctx, String val) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor(ctx);
            editor.putString("userImg", val);
            editor.commit();
        }

        public static boolean isUserLogged(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            boolean val = sharedPreferences.getBoolean("userLogged" + "_" + getUserName(ctx), false);
            return val;
        }

        public static void setUserLogged(Context ctx, boolean val) {
            SharedPreferences.Editor editor = getSharedPreferencesEditor(ctx);
            editor.putBoolean("userLogged" + "_" + getUserName(ctx), val);
            editor.commit();
        }

        public static String getTravelMode(Context ctx) {
            return getSharedPreferences(ctx).getString("travelMode" +"_" +getUserName(ctx), "car");
        }

        public static String getTravelWeight(Context ctx) {
            return getSharedPreferences(ctx).getString("travelWeight" +"_" +getUserName(ctx), "fastest");
        }

        public static String getRoutingAlgorithm(Context ctx) {
            return getSharedPreferences(ctx).getString("routingAlgorithm"+"_" +getUserName(ctx), "astarbi");
        }

        public static int getMapMaxZoom(Context ctx) {
            return getSharedPreferences(ctx).getInt("maxZoom"+"_" +getUserName(ctx), 22);
        }

        public static int getMapMinZoom(Context ctx) {
            return getSharedPreferences(ctx).getInt("minZoom"+"_" +getUserName(ctx), 1);
        }

        public static int getMapLastZoom(Context ctx) {
            return getSharedPreferences(ctx).getInt("lastZoom"+"_" +getUserName(ctx), 8);
        }

        public static GeoPoint getMapLastLocation(Context ctx) {
            SharedPreferences sharedPreferences = getSharedPreferences(ctx);
            // Coordinates are stored as floats, so they carry float precision only.
            float lat = sharedPreferences.getFloat("lastLocationLatitude"+"_" +getUserName(ctx), 0f);
            float lon = sharedPreferences.getFloat("lastLocationLongitude"+"_" +getUserName(ctx), 0f);
            GeoPoint omcGeoPoint = null;
            // A zero latitude or longitude, including the absent-key default, yields null, so a
            // point lying on the equator or the prime meridian is treated as missing.
            if (!(lat == 0 || lon == 0)) {
                omcGeoPoint = new GeoPoint(lat, lon);
            }

            return omcGeoPoint;
        }
    }
}
