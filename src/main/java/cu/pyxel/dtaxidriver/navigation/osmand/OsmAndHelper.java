package cu.pyxel.dtaxidriver.navigation.osmand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts OsmAnd through its published intent API: an "osmand.api://" URI naming the command,
 * with the command's parameters in the query. Results come back to the activity under the
 * request code; when no app answers the URI, OsmAnd is missing and the listener is told.
 */
public class OsmAndHelper {

    private static final String PREFIX = "osmand.api://";

    private final Activity mActivity;
    private final int mRequestCode;
    private final OnOsmandMissingListener mListener;

    public OsmAndHelper(Activity activity, int requestCode, OnOsmandMissingListener listener) {
        mActivity = activity;
        mRequestCode = requestCode;
        mListener = listener;
    }

    /**
     * Shows the point on OsmAnd's map.
     */
    public void showLocation(double lat, double lon) {
        // LinkedHashMap keeps the parameters in the query in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf(double) always uses a dot, e.g. "23.1136", whatever the locale.
        params.put("lat", String.valueOf(lat));
        params.put("lon", String.valueOf(lon));
        sendRequest("show_location", params);
    }

    /**
     * Routes from the start to the destination with the given profile ("car", "bicycle",
     * "pedestrian"); with force, OsmAnd starts navigating without asking.
     */
    public void navigate(String startName, double startLat, double startLon,
                         String destName, double destLat, double destLon,
                         String profile, boolean force) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("start_name", startName);
        params.put("start_lat", String.valueOf(startLat));
        params.put("start_lon", String.valueOf(startLon));
        params.put("dest_name", destName);
        params.put("dest_lat", String.valueOf(destLat));
        params.put("dest_lon", String.valueOf(destLon));
        params.put("profile", profile);
        // Sent as "true" or "false".
        params.put("force", String.valueOf(force));
        sendRequest("navigate", params);
    }

    private void sendRequest(String command, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(PREFIX + command).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values, such as a null name or profile, are left out rather than sent as
            // "null".
            if (param.getValue() != null)
                builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            mListener.osmandMissing();
        } else {
            // The result comes back in the activity's onActivityResult under mRequestCode.
            mActivity.startActivityForResult(intent, mRequestCode);
        }
    }

    public interface OnOsmandMissingListener {
        void osmandMissing();
    }
}
