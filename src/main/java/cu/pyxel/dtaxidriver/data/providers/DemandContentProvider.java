/*
 * Answers two read-only queries with cursors from DemandEntity.mSqlManager: demands in one state
 * from a date on, and the dashboard list. UriMatcher picks the query from the URI path, and the
 * projection, selection and sort arguments are ignored.
 */
package cu.pyxel.dtaxidriver.data.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;

/**
 * Read-only provider of the demand lists behind the inbox's CursorLoaders.
 */
public class DemandContentProvider extends ContentProvider {

    public static final String AUTHORITY = "cu.pyxel.dtaxidriver.provider.demand";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String PATH_STATE = "state";
    public static final String PATH_DASHBOARD = "dashboard";

    private static final int BY_STATE = 1;
    private static final int DASHBOARD = 2;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" matches one segment, so only state/<state>/<date> with exactly two segments after
        // "state" matches.
        sUriMatcher.addURI(AUTHORITY, PATH_STATE + "/*/*", BY_STATE);
        sUriMatcher.addURI(AUTHORITY, PATH_DASHBOARD, DASHBOARD);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case BY_STATE:
                // Segment 0 is "state". For example, state/PENDING/1700000000000 gives "PENDING"
                // and 1700000000000. A non-numeric date throws NumberFormatException.
                return DemandEntity.mSqlManager.getByState(getContext(),
                        uri.getPathSegments().get(1),
                        Long.parseLong(uri.getPathSegments().get(2)));
            case DASHBOARD:
                return DemandEntity.mSqlManager.getForDashboard(getContext());
            default:
                // Any URI that matches neither pattern fails here.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
