package cu.pyxel.dtaxidriver.views;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cu.pyxel.dtaxidriver.common.ActionsCenter;

/**
 * Base of the app's activities: the location manager and last position they share, and the
 * web-service answers, which each activity handles as it needs.
 */
public class ParentOfAllActivity extends AppCompatActivity implements ActionsCenter.WebServiceCommunicationListener {

    protected LocationManager mLocationManager;
    protected Location currLocation;
    protected LocationListener mChildLocationListener;
    /**
     * Web-service errors counted by the activities that report them only now and then.
     */
    protected int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so subclasses must call super.onCreate before using it.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Empty defaults: each activity overrides only the answers it handles, and the rest are
     * dropped.
     */
    @Override
    public void onWsSuccess(Object responseObject, int taskId) {
    }

    @Override
    public void onWsError(Exception error, int errorCode, Object data, int taskId) {
    }
}
