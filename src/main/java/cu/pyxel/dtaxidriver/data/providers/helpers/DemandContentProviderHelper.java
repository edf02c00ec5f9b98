package cu.pyxel.dtaxidriver.data.providers.helpers;

import android.net.Uri;

import cu.pyxel.dtaxidriver.data.providers.DemandContentProvider;

/**
 * Builds the URIs of the demand lists that DemandContentProvider answers.
 */
public class DemandContentProviderHelper {

    /**
     * Demands in the given state dated from fromDate on, e.g.
     * content://cu.pyxel.dtaxidriver.provider.demand/state/PENDING/1700000000000
     */
    public Uri createUriToListByState(String state, long fromDate) {
        // appendPath encodes the state, so it stays one segment. The date goes out as decimal text
        // for Long.parseLong in the provider.
        return DemandContentProvider.CONTENT_URI.buildUpon()
                .appendPath(DemandContentProvider.PATH_STATE)
                .appendPath(state)
                .appendPath(Long.toString(fromDate))
                .build();
    }

    /**
     * The driver's demands shown on the dashboard.
     */
    public Uri createUriToListForDashboard() {
        // Matches the provider's fixed "dashboard" path, which takes no arguments.
        return DemandContentProvider.CONTENT_URI.buildUpon()
                .appendPath(DemandContentProvider.PATH_DASHBOARD)
                .build();
    }
}
