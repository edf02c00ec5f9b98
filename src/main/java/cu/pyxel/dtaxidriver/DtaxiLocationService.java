/*
 * Keeps the driver's location current and sends each new fix to the server through ActionsCenter,
 * but only while the user is logged in and the available flag is set. Bound components receive a
 * LocationBinder, which lets them reach the service and register a LocationServiceListener. That
 * listener hears when location is disabled, unknown or resolved. requestLocation re-registers for
 * GPS updates and at once reports the fresher of the last known GPS and network fixes through
 * onLocationChanged, which feeds notifyLocationUpdate. The LocationManager and last provider are
 * static, so every instance of the service shares them.
 */
package cu.pyxel.dtaxidriver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;

import java.util.Calendar;
import java.util.Date;

/**
 * Se encarga de actualizar la localización del conductor cuando es requerido
 */
public class DtaxiLocationService extends Service implements LocationListener {

    /**
     * Loaded in onCreate using the user name read from the shared Variables.
     */
    public DtaxiDriverAccountInfo driverAccountInfo;
    /**
     * The last location passed to the server upload.
     */
    public Location currLocation;
    //Otros Servicios
    protected static LocationManager mLocationManager;
    protected int mLocationUpdates = 0;
    protected static String mLastProvider;
    public boolean available; //Solo se envía la localización cuando el conductor está disponible
    /*Constantes*/
    protected final int minDistanceBetweenLocationUpdates = 100;
    private DtaxiDriver mApplication;

    /*Binder y Handler */
    private LocationBinder binder;
    private Handler handler;

    public DtaxiLocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (DtaxiDriver)getApplicationContext();

        //location service
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }

        //Variables y AccountInfo
        Variables variables=Variables.getTheInstance();
        // Loads the shared variables only if not yet loaded, because getUserName below depends on
        // them.
        if(!variables.wasVariablesLoaded())
            variables.loadVariables(this);

        driverAccountInfo= AccountHandler.getAccountInfo(this,variables.getUserName());

        //Binder
        binder = new LocationBinder();
        handler=new Handler();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*Este método es llamado después de onUnbind
    * cuando alguna componente que estuviera vinculada al servicio lo quiere vincular otra vez*/
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Only a re-bind restarts location requests; a first bind through onBind does not request
        // any.
        requestLocation();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the listener so that no callbacks reach a client that has unbound.
        if(binder!=null)
            binder.setBinderListener(null);

        // True, so that a later bind calls onRebind
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the updates that were registered with this service as the listener.
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationUpdates++;

        /*User has moved*/
        notifyLocationUpdate(location);

        mLocationUpdates = 0;
        LogHandler.writeWarningLog("DTAXI_DRIVER","LOCALIZACION ACTUALIZADA: "+location.getLatitude()+","+location.getLongitude());
    }

    public void checkLocationService() {

        // Both the GPS and network providers must be enabled. If either is off, no updates are
        // requested and the bound listener, if any, gets locationServiceDisabled.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                &&   mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestLocation();

        }else{
            if(binder!=null)
                if(binder.listener!=null)
                    binder.listener.locationServiceDisabled();
        }
    }

    public void requestLocation() {

        try
        {
            Criteria c = new Criteria();
           c.setAccuracy(Criteria.ACCURACY_FINE);

            // Clears the earlier registration before registering again.
            mLocationManager.removeUpdates(this);
            mLastProvider=LocationManager.GPS_PROVIDER;
            // Asks GPS for updates at most every 10000 ms, and only after moving
            // minDistanceBetweenLocationUpdates meters.
            mLocationManager.requestLocationUpdates(
                    mLastProvider,
                    10000,
                    minDistanceBetweenLocationUpdates,
                    this);

            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location loc2 = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            /*
            * Esto es para saber cuál de los dos GPS_PROVIDER/NETWORK_PROVIDER nos da una posición más actualizada
            *  */
            long locationAge = 9999999;
            long locationAge2 = 9999999;

            if (loc != null) {
                Date d1 = Calendar.getInstance().getTime();
                long locDateTime = loc.getTime();
                long d1Time = d1.getTime();
                locationAge = (d1Time - locDateTime) / 1000;
            }

            if (loc2 != null) {
                Date d1 = Calendar.getInstance().getTime();
                long locDateTime = loc2.getTime();
                long d1Time = d1.getTime();
                locationAge2 = (d1Time - locDateTime) / 1000;
            }

            // Neither provider has a last fix, so the listener hears locationUnknow and nothing is
            // sent.
            if (locationAge == 9999999 && locationAge2 == 9999999) {

                if(binder!=null)
                    if(binder.listener!=null)
                        binder.listener.locationUnknow(); //notificar
            }
            else{
                // A tie goes to the network fix. When only one provider has a fix, the other keeps
                // the sentinel age and loses.
                if (locationAge < locationAge2) {
                    onLocationChanged(loc);
                } else {
                    onLocationChanged(loc2);
                }
            }

        }catch(java.lang.SecurityException ex) {
            LogHandler.writeWarningLog("DTAXI_DRIVER","Location_Service not allowed by user!");
        }
    }

    private void notifyLocationUpdate(Location location){

        // When the user is logged out or available is false, nothing is sent and the listener is
        // not told.
        if(Variables.getTheInstance().isUserLogged() && available) {

            if(currLocation!=location)
            {
                currLocation=location;

                // The request code comes from the CU_LOCATION_UPDATE integer resource; both
                // response callbacks ignore the outcome.
                ActionsCenter.getTheInstance(mApplication).updateLocation(location
                ,this
                , new ActionsCenter.WebServiceCommunicationListener() {
                    @Override
                    public void onWsError(Exception exception, int requestCode, Object content, int statusCode) {

                    }

                    @Override
                    public void onWsSuccess(Object content, int requestCode) {

                    }
                }, getResources().getInteger(R.integer.CU_LOCATION_UPDATE));

                // Tells the bound listener, if there is one, that a location was handled.
                if(binder!=null)
                    if(binder.listener!=null)
                        binder.listener.onLocationResolved(); //notificar
            }

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public class LocationBinder extends Binder {

        /**
         * Null until a client sets it and again after onUnbind, so every caller checks it for null
         * first.
         */
        DtaxiLocationService.LocationServiceListener listener;

        /**
         * Lets a bound client call the service's public methods directly.
         */
        public DtaxiLocationService getService(){return DtaxiLocationService.this;}

        public void setBinderListener(DtaxiLocationService.LocationServiceListener listener){
            this.listener=listener;
        }
    }

    public interface LocationServiceListener {
        void locationServiceDisabled();
        void locationUnknow();
        void onLocationResolved();
    }
}
