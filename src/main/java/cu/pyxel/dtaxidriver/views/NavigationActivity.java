/*
 * Runs the driver's main screen: a navigation drawer that swaps fragments (inbox, settings, chat,
 * lost objects) in one frame, an availability switch that activates or deactivates the driver on
 * the server, and a flow for changing the profile picture. Availability calls go out through
 * actionsCenter and come back through onResponse and onFailure. Those callbacks retry network
 * failures, counting them in a shared attempt counter, and read wannaBeActive to tell an
 * activation from a deactivation. The profile picture goes from camera or gallery through UCrop
 * cropping, a fresh login token and a multipart upload. Two bound services report chat,
 * lost-object and location events back through listener callbacks.
 */
package cu.pyxel.dtaxidriver.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.suke.widget.SwitchButton;
import com.yalantis.ucrop.UCrop;

import cu.pyxel.dtaxidriver.DriverUpdateMutation;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.DtaxiLocationService;
import cu.pyxel.dtaxidriver.LastApkQuery;
import cu.pyxel.dtaxidriver.LastDriverPositionDetailQuery;
import cu.pyxel.dtaxidriver.LoginQuery;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.SubsService;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.data.model.DatabaseTrackingHandler;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.type.DriverState;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.Utils;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;
import cu.pyxel.dtaxidriver.views.chat.ChatMessage;
import cu.pyxel.dtaxidriver.views.demand.InboxViewpagerFragment;
import cu.pyxel.dtaxidriver.views.map.MapFragment;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class NavigationActivity extends ParentOfAllActivity implements ActivityFragmentCommunicator, View.OnClickListener,
        DrawerLayout.DrawerListener, SwitchButton.OnCheckedChangeListener, ActionsCenter.ApolloCallbackActivity,
        Settings.FragmentSettingsListener, SubsService.SubsServiceListener, DtaxiLocationService.LocationServiceListener
{

    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------
    private TabLayout mTabsLayout;
    /**
     * Support fragment manager obtained in onCreate. Every screen change replaces the fragment in
     * the root frame through a new transaction, which is kept in mFragmentTransaction.
     */
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private DtaxiDriver mApplication;
    private DrawerLayout drawer;
    /**
     * Account of the logged-in user, read from AccountHandler in onCreate and again in
     * onImagePicked. Its id feeds the status check, its userName the running-demand count, and its
     * password and personName are written back when the token is refreshed.
     */
    DtaxiDriverAccountInfo driverAccountInfo;
    /**
     * True while an activation is pending. Checking the switch sets it; a DriverUpdateMutation
     * response, a non-network failure or an uncheck clears it. onFailure and the network-error
     * dialog read it to decide whether a retry activates or deactivates.
     */
    private boolean wannaBeActive;

    private Disposable disposable;
    private Dialog mCloseSessionDialog;
    /**
     * Set by the first back press at the root level and cleared by a runnable posted for 2000 ms
     * later; a second press inside that window exits the app.
     */
    private boolean mDoubleBackToExitPressedOnce = false;
    private SwitchButton mActivateSwitch;
    private boolean activateAutoCheckStateSwitch = true;
    private TextView mDriverStateText;
    ActionsCenter actionsCenter;
    /**
     * Fragment shown in the root frame. The urgent-demand broadcast, a sync result with changes
     * and an incoming chat message call loadData on it.
     */
    public ParentOfAllFragment mCurrentFragment;
    private Window mWindow;
    /**
     * Back-navigation stack of drawer ids. onCreate puts in the inbox id, and each drawer click in
     * onClick clears the list before adding its own id, so after onCreate it holds one id.
     */
    private ArrayList<Integer> mNavLevels = new ArrayList<>();
    /**
     * Map-localize menu item captured in onCreateOptionsMenu; makeTransitionToFragment hides it on
     * every screen change.
     */
    private MenuItem optionLocalize;
    /**
     * Set together with mDemandToShowInMap by the urgent-demand broadcast; onPostResume opens the
     * map for that demand and then clears both.
     */
    private boolean mChangeToMap = false;
    private DemandEntity mDemandToShowInMap = null;
    private BroadcastReceiver mLocalReceiver;
    /**
     * SubsService binder. It stays null until mConnection's onServiceConnected runs, because
     * bindService connects asynchronously.
     */
    private SubsService.SubsBinder binder;
    /**
     * Request codes for startActivityForResult. onActivityResult tells camera and gallery results
     * apart by them, next to UCrop.REQUEST_CROP, so all three values must differ.
     */
    private final int ACTION_CODE_CAMERA = 123;
    private final int ACTION_CODE_GALLERY = 456;
    private View mProgressView;
    /**
     * Non-cancelable waiting dialog built by createLoadingDialog in onCreate. showProgress,
     * onBackPressed and every callback that ends a request dereference it, so it must exist before
     * any of them run.
     */
    private AlertDialog loadingAlert;
    private Runnable runnableForConnError;
    private Handler handlerFromThread;
    private ToastGenerator toastGenerator;
    private AlertDialog alertDialogNetworkError;
    /**
     * Ids of demands with unread chat messages, re-read from actionsCenter on create and on every
     * resume. messageReceived adds to it, and the drawer badge shows only while it is non-empty.
     */
    private Set<String> unreadMessagesSet;
    private View unreadBadgeIcon;
    private DtaxiLocationService.LocationBinder binderLocationService;
    /**
     * Set only by makeTransitionToFragment, so it is null until the first drawer change. The
     * upload callback reloads it when it is the Settings screen.
     */
    private Fragment actualFragment;
    /**
     * Listener of the pending single location request started in onDrawerOpened. It is kept so
     * that a newer request or onDestroy can remove it.
     */
    private LocationListener mSingleUpdateListener;

    //----------------------------------------------------------------------------------------------
    // Methods.
    //----------------------------------------------------------------------------------------------

    //Muestro el progreso
    public void showProgress(final boolean show)
    {
        // Both showing and hiding run on the UI thread, and each acts only when the dialog is in
        // the opposite state, so repeating a call with the same value does nothing. If scheduling
        // the block throws, the dialog is dismissed directly and the error is printed.
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show && !loadingAlert.isShowing()) {
                        loadingAlert.show();
                    }else if(!show && loadingAlert.isShowing()){
                        try{
                            loadingAlert.dismiss();
                        }catch (Exception e){} // La Alerta ya esta cerrada
                    }
                }
            });
        }catch(Exception e){
            try
            {
                loadingAlert.dismiss();
            }
            catch (Exception ex)
            {
            }
            e.printStackTrace();
        }
    }

    /**
     * Single information dialog, created lazily by showInformationAlert and reused for every
     * message.
     */
    private AlertDialog dialogInformation;

    private void updateUserNavHeaderInfo()
    {
        // Runs on every resume. If Variables is missing or has no profile image value, the session
        // is closed and the login screen opened. Otherwise the header shows the profile.png from
        // external storage, when that file exists, and the account's person name.
        CircularImageView profileImage = (CircularImageView) findViewById(R.id.activity_navigation_view_profile_image);
        TextView userName = (TextView) findViewById(R.id.activity_navigation_view_user_name);
        Variables var = Variables.getTheInstance();


        if(var == null || var.getmUserProfileImage() == null)
        {
            closeSession();
        }
        else
        {
            File userProfilePicture = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FileHandler.DRIVER_DB_PATH+"profile.png");

            // The click listener that opens Settings is attached to the picture only when the file
            // exists; the name view gets its listener in onCreate.
            if(userProfilePicture.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(userProfilePicture.getAbsolutePath());
                profileImage.setOnClickListener(this);
                profileImage.setImageBitmap(myBitmap);
            }

            if (var.getUserName() != null)
            {
                // Get the UserName information
                DtaxiDriverAccountInfo accountInfo = AccountHandler.getAccountInfo(this, Variables.getTheInstance().getUserName());
                userName.setText(accountInfo.personName);
            }
        }
    }

    private void closeSession()
    {
        // deactivateDriver sends the unavailable status only when a cached location exists, and
        // the call is asynchronous, so it can still be pending when this activity finishes. The
        // login screen starts after finish, and the logged flag is already false by then.
        deactivateDriver();

        Variables.getTheInstance().setIsUserLogged(false);

        Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);

        LogHandler.writeInfoLog("DTAXI_DRIVER", "User '" + Variables.getTheInstance().getUserName() + "' logout");

        this.finish();

        startActivity(loginActivity);
    }


    //#region Interface Fragments Communicator Implementation

    private void synchronize()
    {
        // Loads the session variables if needed, then asks actionsCenter to sync demands for the
        // current user under the synch_with_server id. onWsSuccess receives the result and reloads
        // the current fragment when the Integer it gets is non-zero.
        Variables actualSession = Variables.getTheInstance();

        if(!actualSession.wasVariablesLoaded())
            actualSession.loadVariables(this.getApplicationContext());

        ActionsCenter.getTheInstance((DtaxiDriver)this.getApplication())
                .synchronizeDemands(this.getApplicationContext(), actualSession.getUserName(),this,this.getResources().getInteger(R.integer.synch_with_server));
    }

    private void uncheckAllNavOptions()
    {
        // Re-enables all four drawer entries. makeTransitionToFragment then disables the chosen
        // one, so the disabled entry marks the open screen and ignores further taps.
        findViewById(R.id.activity_navigation_drawer_demands_tab).setEnabled(true);
        findViewById(R.id.navigation_drawer_demands_tab).setEnabled(true);
        findViewById(R.id.navigation_drawer_chat_tab).setEnabled(true);
        findViewById(R.id.activity_navigation_drawer_settings_tab).setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigation, menu);
        // Kept for makeTransitionToFragment, which dereferences it on every call and so needs this
        // menu to exist first.
        optionLocalize = menu.findItem(R.id.menu_drawer_map_localize_option);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void makeTransitionToFragment(int fragmentViewID, boolean animate)
    {
        // Hides the tabs and the localize option before every switch; only the inbox case shows
        // the tabs again. The profile, user-name, picture and settings ids all open Settings, and
        // navigation_drawer_demands_tab opens LostObjectFragment. Each case disables the chosen
        // entry after uncheckAllNavOptions has re-enabled them all.
        mTabsLayout.setVisibility(View.GONE);
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mChildLocationListener = null;
        optionLocalize.setVisible(false);
        switch (fragmentViewID)
        {
            case R.id.activity_navigation_view_user_name:
            case R.id.navigation_drawer_my_profile_tab:
            case R.id.activity_navigation_view_profile_image:
            case R.id.activity_navigation_drawer_settings_tab:
                uncheckAllNavOptions();
                mCurrentFragment = Settings.newInstance(null, null);
                setTitle("Ajustes");
                findViewById(R.id.activity_navigation_drawer_settings_tab).setEnabled(false);
                break;
            case R.id.navigation_drawer_chat_tab:
                uncheckAllNavOptions();
                setTitle("Chat");
                optionLocalize.setVisible(false);
                mCurrentFragment = ChatListFragment.newInstance(null, null);
                findViewById(fragmentViewID).setEnabled(false);
                break;

            case R.id.activity_navigation_drawer_demands_tab:
                uncheckAllNavOptions();
                setTitle("Bandeja de Entrada");
                mCurrentFragment = InboxViewpagerFragment.newInstance();
                mTabsLayout.setVisibility(View.VISIBLE);
                findViewById(fragmentViewID).setEnabled(false);
                break;

            case R.id.navigation_drawer_demands_tab:
                uncheckAllNavOptions();
                setTitle("Objetos Perdidos");
                optionLocalize.setVisible(false);
                mCurrentFragment = LostObjectFragment.newInstance(null, null);
                findViewById(fragmentViewID).setEnabled(false);
                break;
        }

        // actualFragment follows the change so that the upload callback can find the Settings
        // screen. commit only schedules the replace; it runs on a later main-loop pass.
        actualFragment = mCurrentFragment;
        mFragmentTransaction.replace(R.id.activity_navigation_drawer_root_frame, mCurrentFragment);
        mFragmentTransaction.commit();
    }

    private void showMapFragmentOver(DemandEntity demand)
    {
        // Navigation starts only for demands in the ACCEPTED, STARTED, IN_COURSE or ASSIGNED
        // state; any other state does nothing. currLocation is passed as it is and can still be
        // null if no fix has been found yet.
        if(DemandState.ACCEPTED.rawValue().equals(demand.getState()) || DemandState.STARTED.rawValue().equals(demand.getState())
                || DemandState.IN_COURSE.rawValue().equals(demand.getState()) || DemandState.ASSIGNED.rawValue().equals(demand.getState())) {
            new MapFragment(this,demand,currLocation).startNavigation();
        }
    }

    private void showPrevFragment(boolean animate)
    {
        // Removes the last level only while more than one remains, so the root level is never
        // removed; with a single level, the call shows that level again.
        if (mNavLevels.size() > 1)
        {
            mNavLevels.remove(mNavLevels.size() - 1);
        }
        makeTransitionToFragment(mNavLevels.get(mNavLevels.size() - 1), animate);
    }

    //#endregion

    //----------------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    Location getLocation()
    {
        // Prefers the last cached GPS fix and falls back to the network provider's; it returns
        // null when neither has a cached fix. It only reads caches and never starts a location
        // request.
        Location currLocation = null;
        if(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
        {
            currLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else
        {
            currLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return currLocation;
    }

    //#region ---------------------------------------- DRIVER STATE ----------------------------------------

    int cantidadIntentosActivarDriver = 0;
    /**
     * Shows the progress whatever the argument and passes the argument on to checkDriverStatus.
     * The answer arrives in onWsSuccess under query id 507, which sets the switch and the location
     * service's available flag. When no location is held, the cached one is read and, if found,
     * pushed to the server with the CU_LOCATION_UPDATE id.
     */
    private void chechStatusDriver(boolean showProgress)
    {
        showProgress(true);
        actionsCenter.checkDriverStatus(driverAccountInfo.id,NavigationActivity.this,507,showProgress);
        // Get the location again
        if(currLocation == null){
            currLocation = getLocation();
            if(currLocation != null){
                actionsCenter.updateLocation(currLocation,this,NavigationActivity.this,getResources().getInteger(R.integer.CU_LOCATION_UPDATE));
            }
        }
    }

    /**
     * Sends the available status with the current coordinates. With no cached fix, getLatitude
     * throws on null; the catch then clears wannaBeActive, hides the progress and posts an uncheck
     * of the switch together with the activation_error alert. Network failures of the call itself
     * come back to onFailure, which retries it.
     */
    private void activateDriver()
    {
        try{
            if(currLocation == null)
                currLocation = getLocation();

            showProgress(true);
            actionsCenter.setDriverStatus(true,currLocation.getLatitude(),currLocation.getLongitude(),this);
        }catch (Exception e)
        {
            try{
                wannaBeActive = false;
                showProgress(false);
                mActivateSwitch.post(new Runnable() {
                    @Override
                    public void run() {
                        mActivateSwitch.setChecked(false);
                        showProgress(false);
                        showInformationAlert(getString(R.string.activation_error));
                    }
                });
            }catch (Exception ex)
            {
                showProgress(false);
            }
        }
    }

    /**
     * The inactive label is shown at once, before the server answers. The status call is sent only
     * when a cached location exists; without one, nothing is sent and no progress is shown.
     */
    private void deactivateDriver()
    {
        mDriverStateText.setText(R.string.switch_button_inactive_driver);
        mDriverStateText.setTextColor(Color.RED);

        Location currLocation = getLocation();
        if(currLocation != null){
            showProgress(true);
            actionsCenter.setDriverStatus(false,currLocation.getLatitude(),currLocation.getLongitude(),this);
        }
    }

    //#endregion

    //----------------------------------------------------------------------------------------------


    //#region ---------------------------------------- LIFE CYCLE ----------------------------------------

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Labels for tabLayout.
        mTabsLayout = (TabLayout) findViewById(R.id.activity_navigation_tabs);

        mProgressView = findViewById(R.id.progressLayoutRoot);

        mApplication = (DtaxiDriver)this.getApplicationContext();

        // Variables are loaded before the account is read, because the user name used for the
        // lookup comes from them.
        Variables var = Variables.getTheInstance();
        if(!var.wasVariablesLoaded())
            var.loadVariables(this);
        // Get the UserName information
        driverAccountInfo = AccountHandler.getAccountInfo(this, var.getUserName());

        drawer = (DrawerLayout) findViewById(R.id.activity_navigation_drawer_root_drawer);

        // Both the toggle and this activity listen to the drawer: the toggle animates the toolbar
        // icon, and this class recolors the status bar and refreshes the location and the badge.
        // syncState matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        drawer.addDrawerListener(this);
        toggle.syncState();

        actionsCenter = ActionsCenter.getTheInstance(mApplication);

        // The inbox is the starting screen, so its entry starts disabled, just as
        // makeTransitionToFragment disables a chosen entry.
        findViewById(R.id.activity_navigation_drawer_demands_tab).setEnabled(false);
        findViewById(R.id.activity_navigation_view_close_session).setOnClickListener(this);

        findViewById(R.id.navigation_drawer_chat_tab).setOnClickListener(this);
        findViewById(R.id.activity_navigation_drawer_demands_tab).setOnClickListener(this);
        findViewById(R.id.navigation_drawer_demands_tab).setOnClickListener(this);
        findViewById(R.id.activity_navigation_drawer_settings_tab).setOnClickListener(this);
        findViewById(R.id.navigation_drawer_my_profile_tab).setOnClickListener(this);
        findViewById(R.id.activity_navigation_view_user_name).setOnClickListener(this);

        mActivateSwitch = (SwitchButton) findViewById(R.id.activity_navigation_switch_state);
        mActivateSwitch.setOnCheckedChangeListener(this);
        mDriverStateText = (TextView) findViewById(R.id.activity_navigation_demands_view_driver_state);

        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // The inbox is committed directly here because makeTransitionToFragment dereferences
        // optionLocalize, which onCreateOptionsMenu sets only later. A demandId extra from the
        // launching intent is handed to the inbox before the commit.
        mCurrentFragment = InboxViewpagerFragment.newInstance();

        String demandIdIntent = getIntent().getStringExtra("demandId");
        if(demandIdIntent != null && mCurrentFragment instanceof InboxViewpagerFragment)
        {
            ((InboxViewpagerFragment)mCurrentFragment).setDemandUpdated(demandIdIntent);
        }

        mFragmentTransaction.replace(R.id.activity_navigation_drawer_root_frame, mCurrentFragment);
        mFragmentTransaction.commit();
        mTabsLayout.setVisibility(View.VISIBLE);

        // Seeds the back-navigation stack with the inbox as its single root level.
        mNavLevels.add(R.id.activity_navigation_drawer_demands_tab);

        // Let the window draw the status bar background.
        mWindow = this.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor in onDrawerSlide take
        // effect; both are limited to Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // On the urgent-demand-accepted action, the receiver loads that demand by id, sets the map
        // flag and reloads the current fragment. The map opens only in onPostResume, when this
        // activity next resumes. A broadcast with no action fails in contentEquals and ends in the
        // catch.
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try
                {
                    if (intent.getAction().contentEquals("lbr_urgent_demand_accepted"))
                    {
                        String demandEntityId = intent.getStringExtra("demandEntityId");

                        mDemandToShowInMap = DemandEntity.mSqlManager.findAsEntity(getApplicationContext(), demandEntityId);
                        mChangeToMap = true;
                        mCurrentFragment.loadData();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lbr_urgent_demand_accepted");
        // Registered on the application context and unregistered in onDestroy on that same
        // context.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mLocalReceiver, intentFilter);

        // Bind the SubsService to update the Demands.
        Intent subsServiceBindIntent = new Intent(this,SubsService.class);
        // Both bindings connect asynchronously, so binder and binderLocationService stay null
        // until the connection callbacks below run; this is why onResume checks them for null.
        bindService(subsServiceBindIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Bind the LocationService
        Intent locationServiceBindIntent = new Intent(this,DtaxiLocationService.class);
        bindService(locationServiceBindIntent, mConnectionLocationService, Context.BIND_AUTO_CREATE);

        // showProgress, onFailure and the image and location retries all use these dialogs, so
        // they must be built here before any of those can run.
        createDialogNetworkError();
        createLoadingDialog();
        createRetryDialogs();

        // abrir menu lateral de opciones
        drawer.openDrawer(Gravity.START);

        toastGenerator = ToastGenerator.getInstance(this.getApplication());

        unreadMessagesSet = actionsCenter.getUnreadMessagesDemandIdSet();
        unreadBadgeIcon = findViewById(R.id.nav_header_notification_bubble);
        // The update check and the version report run once per creation, and their results arrive
        // later on callbacks.
        checkForUpdate();
        sendMyVersionCode();
    }

    /**
     * Reports the installed version with task id -1. Both callbacks are empty, so neither a
     * success nor an error changes anything.
     */
    private void sendMyVersionCode() {
        actionsCenter.sendVersionCode(this,new ActionsCenter.WebServiceCommunicationListener() {
            @Override
            public void onWsSuccess(Object result, int query_id) {

            }

            @Override
            public void onWsError(Exception exception, int errorCode, Object dataToUpdateAfterError, int taskId) {

            }
        },-1);
    }


    /**
     * Compares the installed versionCode with the first entry of the server's apk list. The server
     * sends the code as a string; a non-numeric value makes parseInt throw, and the catch only
     * prints it. Example: installed 12 and server "13" shows the dialog, while "12" or "11" shows
     * nothing. The dialog is posted to the UI thread because it creates views.
     */
    private void checkForUpdate() {
        try{
            int actualVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
            actionsCenter.getLastVersionCode(new ApolloCall.Callback<LastApkQuery.Data>() {
                @Override
                public void onResponse(@NotNull Response<LastApkQuery.Data> response) {
                    if(!response.hasErrors()) {
                        try{
                            if(response.data().apkList() != null && !response.data().apkList().isEmpty()){
                                String versionCodeStr = response.data().apkList().get(0).versionCode();
                                String versionNameStr = response.data().apkList().get(0).versionName();

                                int versionCode = Integer.parseInt(versionCodeStr);

                                if(actualVersionCode < versionCode){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUpdateDialog(versionNameStr);
                                        }
                                    });
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull ApolloException e) {

                }
            });

        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Download opens the server's driver apk URL with ACTION_VIEW, usually in a browser. The
     * dialog has no negative button and stays cancelable, so back or a tap outside closes it.
     */
    private void showUpdateDialog(String versionNameStr) {
        final String lastVersion = versionNameStr;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Nueva versión disponible");
        builder.setMessage("Tenemos una nueva versión de la aplicación disponible. ¿Quieres descargarla?");
        builder.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String apkName = "Dtaxi_Chofer_"+lastVersion+".apk";
                String apkURL = DtaxiDriver.BASE_URL+"/rest/apk/"+"driver";

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkURL));
                startActivity(browserIntent);

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        // On every resume, this activity re-registers as the listener of both services, resumes
        // the subscriptions and re-checks the location service. On the first resume the bindings
        // have usually not connected, so the binders are null and the connection callbacks do this
        // registration instead.
        super.onResume();

        updateUserNavHeaderInfo();

        unreadMessagesSet = actionsCenter.getUnreadMessagesDemandIdSet();

        if(binder != null && binder.getService() != null){
            binder.setBinderListener(this);
            binder.getService().resumeSubs();
        }

        if(binderLocationService != null && binderLocationService.getService() != null){
            binderLocationService.setBinderListener(this);
            binderLocationService.getService().checkLocationService();
        }
    }

    @Override
    protected void onPostResume() {
        // Opens the map for a demand flagged by the urgent broadcast. Both flags are then cleared
        // whether the map opened or not, so one broadcast opens the map at most once.
        super.onPostResume();
        if (mChangeToMap && mDemandToShowInMap != null)
        {
            showMapFragmentOver(mDemandToShowInMap);
        }
        mChangeToMap = false;
        mDemandToShowInMap = null;
    }

    @Override
    protected void onDestroy()
    {
        // Undoes what onCreate and onDrawerOpened set up: the broadcast receiver, both service
        // bindings and any pending single location request.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mLocalReceiver);
        runnableForConnError = null;
        handlerFromThread = null;

        if(disposable != null)
            disposable.dispose();

        unbindService(mConnection);
        unbindService(mConnectionLocationService);

        if (mSingleUpdateListener != null)
            mLocationManager.removeUpdates(mSingleUpdateListener);

        super.onDestroy();
    }

    //#endregion

    //==============================================================================================
    //#region ---------------------------------------- Overrides ----------------------------------------
    @Override
    public void onClick(View view)
    {
        // Drawer entries switch the screen and reset the back stack to that single entry. The
        // close-session entry builds its confirm dialog once and reuses it, and this activity also
        // handles that dialog's accept and cancel buttons. Every click, including those in the
        // dialog, ends by closing the drawer.
        int id = view.getId();
        switch(id)
        {
            case R.id.navigation_drawer_my_profile_tab:
            case R.id.activity_navigation_view_profile_image:
            case R.id.activity_navigation_view_user_name:
            case R.id.activity_navigation_drawer_settings_tab:
            case R.id.activity_navigation_drawer_demands_tab:
            case R.id.navigation_drawer_chat_tab:
                makeTransitionToFragment(id, true);
                this.mNavLevels.clear();
                this.mNavLevels.add(id);
                break;

            case R.id.navigation_drawer_demands_tab:
                makeTransitionToFragment(id, true);
                this.mNavLevels.clear();
                this.mNavLevels.add(id);
                break;

            case R.id.activity_navigation_view_close_session:
                if(this.mCloseSessionDialog == null)
                {
                    this.mCloseSessionDialog = new Dialog(this);
                    this.mCloseSessionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.mCloseSessionDialog.setContentView(R.layout.close_session_dialog);
                    this.mCloseSessionDialog.findViewById(R.id.close_session_dialog_accept).setOnClickListener(this);
                    this.mCloseSessionDialog.findViewById(R.id.close_session_dialog_cancel).setOnClickListener(this);
                }
                this.mCloseSessionDialog.show();
                break;

            case R.id.close_session_dialog_cancel:
                mCloseSessionDialog.dismiss();
                break;

            case R.id.close_session_dialog_accept:
                mCloseSessionDialog.dismiss();
                closeSession();
                break;
        }
        ((DrawerLayout)findViewById(R.id.activity_navigation_drawer_root_drawer)).closeDrawer(Gravity.START);

    }

    /**
     * Checking the switch shows the active label and activates the driver, unless the user has
     * running demands; then a toast appears and an uncheck is posted. An uncheck that arrives
     * while wannaBeActive is still true, such as that posted one, sends no deactivation. Every
     * uncheck clears the flag and shows the inactive label.
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked)
    {
        try
        {
            int viewId = view.getId();
            switch (viewId)
            {
                case R.id .activity_navigation_switch_state:
                    if(isChecked)
                    {
                        wannaBeActive = true;

                        mDriverStateText.setText(R.string.switch_button_active_driver);
                        mDriverStateText.setTextColor(Color.parseColor("#ff669900"));

                        // Validate that the actual user has not any demand running
                        if(DemandEntity.mSqlManager.getActualDemandsCount(this.getApplicationContext(), driverAccountInfo.userName) > 0)
                        {
                            toastGenerator.showMessage("No puede estar disponible si tiene tareas activas", 2);
                            mActivateSwitch.post(new Runnable() {
                                @Override
                                public void run() {
                                    mActivateSwitch.setChecked(false);
                                }
                            });
                        }
                        else
                        {
                            this.activateDriver();
                        }
                    }
                    else
                    {
                        if (!wannaBeActive)
                            this.deactivateDriver();

                        wannaBeActive = false;

                        mDriverStateText.setText(R.string.switch_button_inactive_driver);
                        mDriverStateText.setTextColor(Color.RED);
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
    {
        // Blends the status bar color with the slide offset. Each channel subtracts a negative
        // product, so it rises: at offset 0 the color is rgb(145, 95, 49), at 0.5 it is rgb(169,
        // 144, 121), and at 1 all three channels reach 193.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int r = 145 - (int) (-48 * slideOffset);
            int g = 95 - (int) (-98 * slideOffset);
            int b = 49 - (int) (-144 * slideOffset);
            mWindow.setStatusBarColor(Color.rgb(r, g, b));
        }
    }

    //----------------------------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    @Override
    public void onDrawerOpened(@NonNull View drawerView)
    {
        // Only when no location is held: it reads the last fix of the best provider, enabled or
        // not (the false argument). If there is none, it requests one update, and the null looper
        // delivers that update on this thread's looper.
        if(currLocation == null) {

            Criteria criteria = new Criteria();
            String provider = mLocationManager.getBestProvider(criteria, false);
            Location loc = mLocationManager.getLastKnownLocation(provider);
            if(loc != null){
                currLocation = loc;
            }
            else{
                // One request at a time: one still waiting for its fix is replaced, and onDestroy
                // removes the last.
                if (mSingleUpdateListener != null)
                    mLocationManager.removeUpdates(mSingleUpdateListener);
                mLocationManager.requestSingleUpdate(provider, mSingleUpdateListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        currLocation = location;
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);
            }
        }

        // The badge shows only when some demand has unread messages; a null set counts as none.
        unreadBadgeIcon.setVisibility(unreadMessagesSet == null || unreadMessagesSet.isEmpty() ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView)
    {
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        // Nada.
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Any back press first hides the loading dialog. Then an open drawer closes. At the root
        // level, the first press arms a 2000 ms window, and a second press inside it tears down
        // both database handlers, stops SubsService, deactivates the driver and exits. At deeper
        // levels, back goes one screen back.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.activity_navigation_drawer_root_drawer);
        if(loadingAlert.isShowing())
            showProgress(false);

        if (drawer.isDrawerOpen(Gravity.START | GravityCompat.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else if (mNavLevels.size() == 1)
        {
            if (mDoubleBackToExitPressedOnce)
            {
                DatabaseDriverHandler.destroyInstance();
                DatabaseTrackingHandler.destroyInstance();

                stopService(new Intent(this, SubsService.class));

                this.deactivateDriver();

                super.onBackPressed();
                return;
            }

            this.mDoubleBackToExitPressedOnce = true;

            toastGenerator.showMessage(mApplication.getString(R.string.message_double_back_to_exit), Toast.LENGTH_SHORT);

            // Posted on a handler of this thread. 2000 ms after the first press the flag clears,
            // and the next press counts as a first press again.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
        else
        {
            this.showPrevFragment(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void doAction(int requestCode, Object data)
    {
        // Fragments call in with a request code and a payload whose type depends on it. 0 carries
        // the inbox ViewPager, which the tabs bind to before a demand sync; 1 carries a
        // DemandEntity to show on the map; 4 and 5 trigger a status check; 6 carries a String
        // message. A payload of the wrong type fails its cast, and any other code is ignored.
        if (requestCode == 0)
        {
            this.mTabsLayout.setupWithViewPager((ViewPager) data, true);
            this.mTabsLayout.setVisibility(View.VISIBLE);
            synchronize();
        }
        else if (requestCode == 1)
        {
            this.showMapFragmentOver((DemandEntity) data);
        }
        else if (requestCode == 4)
        {
            chechStatusDriver(false);
        }
        else if (requestCode == 5)
        {
            chechStatusDriver(false);
        }
        else if (requestCode == 6)
        {
            showInformationAlert((String)data);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onWsSuccess(Object result, final int query_id)
    {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so super.onWsSuccess can run before the block. The progress is hidden for
        // every query id.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                showProgress(false);
                // For a sync, the result is an Integer and the current fragment reloads only when
                // it is non-zero and its view is up; one still opening loads itself when its view
                // is made. A result of another type would fail the cast.
                if (query_id == getResources().getInteger(R.integer.synch_with_server)) {
                    if (((Integer) result) != 0 && mCurrentFragment.getView() != null)
                        mCurrentFragment.loadData();
                } else if (query_id == getResources().getInteger(R.integer.finish_viaje)) {
                    toastGenerator.showMessage("Viaje finalizado", Toast.LENGTH_LONG);
                } else if (query_id == 507) {
                    // For the status check sent with id 507, the result is compared with
                    // DriverState.AVAILABLE; any other value, null included, unchecks the switch.
                    // The location service's available flag is set to match the switch.
                    if (DriverState.AVAILABLE.equals(result))
                    {
                        mActivateSwitch.setChecked(true);
                        if(binderLocationService != null && binderLocationService.getService() != null) {
                            binderLocationService.getService().available = true;
                        }
                    }
                    else
                    {
                        mActivateSwitch.setChecked(false);
                        if(binderLocationService != null && binderLocationService.getService() != null) {
                            binderLocationService.getService().available = false;
                        }
                    }

                }
            }
        });
        super.onWsSuccess(result, query_id);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onWsError(final Exception e, int errorCode, Object data_to_update_after_error, int taskId)
    {
        // A certificate error always shows its toast. Other errors raise the count field, and only
        // every sixth one shows the server-unavailable toast: errors one to five stay silent, and
        // the sixth resets count to 0 and shows it. A null exception only hides the progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                if (e != null)
                {
                    if (e instanceof javax.net.ssl.SSLHandshakeException)
                        toastGenerator.showMessage(mApplication.getString(R.string.message_wrong_certificate_key), Toast.LENGTH_LONG);
                    else {
                        count++;
                        if (count > 5) {
                            count = 0;
                            toastGenerator.showMessage(mApplication.getString(R.string.message_server_unavailable), Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResponse(@NotNull Response response)
    {
        // Only a DriverUpdateMutation answer ends a pending activation or deactivation. AVAILABLE
        // closes the drawer, any other state is logged, and either way the progress is hidden and
        // wannaBeActive cleared. Every response, of any type, resets the network-failure counter,
        // so onFailure counts the failures since the last response.
        if (response.data() instanceof DriverUpdateMutation.Data)
        {
            if (((DriverUpdateMutation.Data) response.data()).driverUpdateV2().state().equals(DriverState.AVAILABLE))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawer.closeDrawers();
                    }
                });
            }
            else
            {
                Log.i("DtaxiDriver", "Driver desactivado");
            }
            showProgress(false);
            wannaBeActive = false;
        }
        cantidadIntentosActivarDriver = 0;
    }

    @Override
    public void onFailure(@NotNull final ApolloException e)
    {
        // Network failures are counted. The first five are retried after 1500 ms, repeating
        // activation or deactivation as wannaBeActive says; the sixth resets the counter and shows
        // the network-error dialog instead. The Handler is created inside runOnUiThread, so it
        // belongs to the main thread, which has a looper.
        if (e instanceof ApolloNetworkException)
        {
            cantidadIntentosActivarDriver++;
            if (cantidadIntentosActivarDriver > 5)
            {
                cantidadIntentosActivarDriver = 0;
                showProgress(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialogNetworkError.show();
                    }
                });
            }
            else if (wannaBeActive)
            {
                // Retry the activation after a short delay
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activateDriver();
                            }
                        }, 1500L);
                    }
                });
            }
            else
            {
                // Retry the deactivation after a short delay
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deactivateDriver();
                            }
                        }, 1500L);
                    }
                });
            }
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A pending activation is rolled back by unchecking while wannaBeActive is
                    // still true, so an onCheckedChanged run from that uncheck sends no
                    // deactivation. The flag is cleared afterwards.
                    if (wannaBeActive)
                    {
                        mActivateSwitch.setChecked(false);
                        wannaBeActive = false;
                    }
                    showProgress(false);
                    try
                    {
                        showInformationAlert(e.getMessage());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }


    //----------------------------------------------------------------------------------------------
    //Load alert dialog
    private void createDialogNetworkError()
    {
        // Built once in onCreate and shown by onFailure after the sixth network failure. It cannot
        // be dismissed with back or an outside tap, so the driver must choose; cancel unchecks the
        // switch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Parece que no tienes conexión")
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Retry" repeats the call that failed: wannaBeActive tells an activation
                        // from a deactivation.
                        if (wannaBeActive)
                            activateDriver();
                        else
                            deactivateDriver();
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivateSwitch.setChecked(false);
                        dialog.dismiss();
                    }
                });
        alertDialogNetworkError = builder.create();
    }

    //----------------------------------------------------------------------------------------------
    //Load alert dialog
    private void createLoadingDialog()
    {
        // setView with a layout id needs API 21, so older versions get a plain message. The dialog
        // is not cancelable, so only showProgress(false) closes it, and its window background is
        // made transparent so that only the custom layout shows.
        AlertDialog.Builder builderLoading = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builderLoading.setView(R.layout.loading_custom_dialog);
        }
        else
        {
            builderLoading.setMessage("Por favor espere...");
        }
        builderLoading.setCancelable(false);
        loadingAlert = builderLoading.create();
        loadingAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Two dialogs with the same no-connection message. Each operation sets the positive button
     * again before it runs, so Retry repeats whichever operation set it last; retryDialogPickImage
     * serves both image picking and the server-location query.
     */
    private android.support.v7.app.AlertDialog retryDialogPickImage;
    private android.support.v7.app.AlertDialog retryDialogUploadImage;

    private void createRetryDialogs()
    {
        // Each create call on the builder makes a separate dialog, so the two can carry different
        // retry buttons.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage("Parece que no tienes conexión, inténtalo mas tarde");
        retryDialogPickImage = builder.create();
        retryDialogUploadImage = builder.create();
    }


    //----------------------------------------------------------------------------------------------
    // Below are the methods implementations of the FragmentSettingsListener
    @Override
    public void closeDriverSession()
    {
        // Goes through the close-session click path, so the user still confirms in the dialog
        // before the session closes.
        findViewById(R.id.activity_navigation_view_close_session).callOnClick();
    }

    @Override
    public void changeProfileImage()
    {
        updateProfileImage();
    }

    @Override
    public void changePassword()
    {
        startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
    }

    //----------------------------------------------------------------------------------------------
    // Consultar mi localización en el Serv.
    @Override
    public void showMyServerLocation()
    {
        // Queries the server's last stored position for this driver and shows its address,
        // latitude and longitude, and date in a dialog. A response with errors only hides the
        // progress. On failure the shared retry dialog appears; its Retry, set here before the
        // query, shows the progress and runs this method again after 1500 ms.
        showProgress(true);

        retryDialogPickImage.setButton(DialogInterface.BUTTON_POSITIVE, "Reintentar", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(true);
                try{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMyServerLocation();
                        }
                    },1500L);
                }catch (Exception e){e.printStackTrace();}
                dialog.dismiss();
            }
        });

        actionsCenter.getMyLocationAddress(new ApolloCall.Callback<LastDriverPositionDetailQuery.Data>() {
            @Override
            public void onResponse(@NotNull Response<LastDriverPositionDetailQuery.Data> response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        if(!response.hasErrors()){
                            final Dialog locationDetailDialog = new Dialog(NavigationActivity.this);
                            locationDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            locationDetailDialog.setContentView(R.layout.dialog_my_location_detail);

                            TextView address = ((TextView) locationDetailDialog.findViewById(R.id.location_detail_address));
                            address.setText(response.data().lastDriverPositionDetail().address());

                            String latLon = response.data().lastDriverPositionDetail().latitude()+"; "+
                                    response.data().lastDriverPositionDetail().longitude();

                            TextView gpsText = ((TextView)locationDetailDialog.findViewById(R.id.location_detail_GPS));
                            gpsText.setText(latLon);

                            ((TextView)locationDetailDialog.findViewById(R.id.location_detail_last_update)).setText(
                                    response.data().lastDriverPositionDetail().date()
                            );
                            locationDetailDialog.show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryDialogPickImage.show();
                        showProgress(false);
                    }
                });
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    private void cropImage(Uri source)
    {
        // Starts UCrop on the picked image with a circular dim layer, a 1:1 aspect and a 512 by
        // 512 size cap, and writes a PNG to new_profile.png under the storage path. UCrop reports
        // back to onActivityResult with UCrop.REQUEST_CROP.
        UCrop.Options options = new UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setToolbarTitle("");
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);

        Variables var = Variables.getTheInstance();

        UCrop.of(source, Uri.fromFile(new File(var.getStoragePath() + FileHandler.DRIVER_DB_PATH + "new_profile.png")))
                .withAspectRatio(1, 1)
                .withMaxResultSize(512, 512)
                .withOptions(options)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Camera and gallery results are cropped first; only a crop result with RESULT_OK goes on
        // to onImagePicked, with the cropped file's URI. A cancelled pick or crop ends the flow
        // with no message.
        super.onActivityResult(requestCode, resultCode, data);

        Uri imageURI = null;
        switch(requestCode)
        {
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK)
                {
                    imageURI = UCrop.getOutput(data);
                    onImagePicked(imageURI);
                }
                else if (resultCode == UCrop.RESULT_ERROR)
                {
                    UCrop.getError(data);
                }
                break;

            case ACTION_CODE_CAMERA:
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        // A result carrying a bitmap in the data extra is saved through
                        // Utils.getImageUri and then cropped. Otherwise the full photo is read
                        // from imageFilePath, the file that pickFromCamera passed as EXTRA_OUTPUT,
                        // and is cropped only if that file exists.
                        if (data != null && data.hasExtra("data"))
                        {
                            Bitmap yourSelectedImage = (Bitmap) data.getExtras().get("data");
                            imageURI = Utils.getImageUri(this, yourSelectedImage);
                            cropImage(imageURI);
                        }
                        else
                        {
                            File f = new File(imageFilePath);
                            if(f.exists())
                                cropImage(Uri.fromFile(f));
                        }
                    }
                    catch (Exception e)
                    {
                        toastGenerator.showMessage("No se pudo actualizar la imagen de perfil", Toast.LENGTH_LONG);
                    }
                }
                break;

            case ACTION_CODE_GALLERY:
                if (resultCode == Activity.RESULT_OK)
                {
                    // A successful gallery result carries the picked image's content URI as its
                    // data.
                    imageURI = data.getData();
                    cropImage(imageURI);
                }
                break;
        }
    }

    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    // Upload of the profile image
    public interface FileUploadService
    {
        /**
         * Retrofit multipart POST to upload, resolved against the ServiceGenerator base URL; a
         * description part and the file part form the body.
         */
        @Multipart
        @POST("upload")
        Call<ResponseBody> upload(
                @Part("description") RequestBody description,
                @Part MultipartBody.Part file
        );

        /**
         * Builds upload services against BASE_URL plus rest/profile-image/. The token field is
         * static and the interceptor reads it when each request is sent, so onImagePicked must set
         * it before uploadImageToServer runs.
         */
        class ServiceGenerator {
            private static final String BASE_URL = DtaxiDriver.BASE_URL + "rest/profile-image/";

            private static Retrofit.Builder builder =
                    new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            ;

            public static String token;

            private static Retrofit retrofit = builder.build();

            /**
             * Each call builds a new OkHttpClient whose interceptor adds an Authorization header
             * with the current token. It sets that client on the shared static builder and builds
             * a fresh Retrofit, so the last call's client stays on the builder.
             */
            public static <S> S createService(Class<S> serviceClass)
            {
                // Add Interceptor
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();

                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Authorization", token);

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                });

                OkHttpClient client = httpClient.build();
                return builder.client(client).build().create(serviceClass);
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    private void onImagePicked(final Uri imageUri)
    {
        // Fetches a new token with a login query before uploading. GraphQL errors are printed and
        // end the flow; a network error shows the retry dialog, whose Retry, set here, repeats
        // this method after 1500 ms; any other failure shows a toast.
        showProgress(true);
        retryDialogPickImage.setButton(DialogInterface.BUTTON_POSITIVE, "Reintentar", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(true);
                try{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onImagePicked(imageUri);
                        }
                    },1500L);
                }catch (Exception e){e.printStackTrace();}
                dialog.dismiss();
            }
        });

        Variables var = Variables.getTheInstance();
        if(!var.wasVariablesLoaded()){
            var.loadVariables(this);
        }

        driverAccountInfo = AccountHandler.getAccountInfo(this, var.getUserName());
        actionsCenter.getNewToken(new ApolloCall.Callback<LoginQuery.Data>() {
            @Override
            public void onResponse(@NotNull Response<LoginQuery.Data> response) {
                if(response.hasErrors()){
                    for(com.apollographql.apollo.api.Error error : response.errors()){
                        System.out.println(error.message());
                    }
                    showProgress(false);
                }else{
                    // The account is rewritten with the same user name, password and person name;
                    // only the token changes. The same token goes into ServiceGenerator.token for
                    // the upload header.
                    AccountHandler.updateAccount(
                            getApplicationContext(),
                            driverAccountInfo.userName,
                            driverAccountInfo.password,
                            driverAccountInfo.personName,
                            response.data().login().token()
                    );
                    FileUploadService.ServiceGenerator.token = response.data().login().token();
                    uploadImageToServer(imageUri);
                }
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastGenerator.showMessage(e.getMessage(), 3);
                        showProgress(false);
                    }
                });

            }

            @Override
            public void onNetworkError(@NotNull ApolloNetworkException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryDialogPickImage.show();
                        showProgress(false);
                    }
                });
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private void updateProfileImage()
    {
        // Offers gallery or camera in a small dialog; each choice closes the dialog before
        // starting its picker, whose result comes back to onActivityResult.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_image_dialog);

        dialog.findViewById(R.id.profile_image_dialog_open_gal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickFromGallery();
            }
        });

        dialog.findViewById(R.id.profile_image_dialog_open_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickFromCamera();
            }
        });
        dialog.show();
    }

    /**
     * Absolute path of the camera output file. createImageFile sets it, and onActivityResult reads
     * it when the camera result carries no bitmap.
     */
    String imageFilePath;
    private void pickFromCamera()
    {
        // Starts the camera only when some activity handles ACTION_IMAGE_CAPTURE. getUriForFile
        // throws IllegalArgumentException when no FileProvider with this authority covers the
        // file. If the file cannot be created, the IOException is printed and nothing starts.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null)
            {

                File photoFile = createImageFile();

                Uri outputUri = FileProvider.getUriForFile(this, "cu.pyxel.dtaxidriver.fileprovider", photoFile);

                intent.putExtra(MediaStore.EXTRA_OUTPUT,outputUri);
                startActivityForResult(intent, ACTION_CODE_CAMERA);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    private void pickFromGallery()
    {
        // Asks for an image from external media; the result comes back under ACTION_CODE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTION_CODE_GALLERY);
    }

    private void uploadImageToServer(final Uri imageUri)
    {
        // Retry is set first, so it repeats this upload with the same URI after 1500 ms. Success
        // reloads the Settings screen if it is open, an HTTP error shows the server's status
        // message, and a transport failure shows the retry dialog.
        retryDialogUploadImage.setButton(DialogInterface.BUTTON_POSITIVE, "Reintentar", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(true);
                try{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadImageToServer(imageUri);
                        }
                    },1500L);
                }catch (Exception e){e.printStackTrace();}
                dialog.dismiss();
            }
        });

        Variables var = Variables.getTheInstance();
        // The cropped image is first copied over profile.png, and that file is then uploaded. The
        // same file backs the navigation header image. A failed copy uploads nothing.
        if (!justCopyImage(imageUri, var.getStoragePath()))
        {
            toastGenerator.showMessage("No se pudo copiar la imagen", Toast.LENGTH_LONG);
            showProgress(false);
            return;
        }

        // Upload
        FileUploadService service = FileUploadService.ServiceGenerator.createService(FileUploadService.class);
        File file = new File(var.getStoragePath()+ FileHandler.DRIVER_DB_PATH + "profile.png");
        RequestBody fileReqBody = RequestBody.create(MediaType.parse("image/png"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), fileReqBody);
        RequestBody description = RequestBody.create(MultipartBody.FORM, "hello, this is description speaking");

        retrofit2.Call<ResponseBody> req = service.upload(description, part);
        // enqueue runs the request asynchronously, and each callback moves to the UI thread before
        // touching views.
        req.enqueue(new retrofit2.Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response)
            {
                if(response.isSuccessful())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(actualFragment instanceof Settings)
                                ((Settings)actualFragment).loadData();
                            showProgress(false);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastGenerator.showMessage(response.message(), Toast.LENGTH_LONG);
                            showProgress(false);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retryDialogUploadImage.show();
                        showProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Copies the URI's content in 1024-byte blocks until read returns -1 at the end of the stream.
     * Example: a 2500-byte image is written as blocks of 1024, 1024 and 452 bytes.
     * FileOutputStream replaces any earlier profile.png, and the method returns false only on an
     * IOException.
     */
    private boolean justCopyImage(Uri uri, String storagePath)
    {
        // Both streams are closed however the copy ends.
        try (InputStream in = this.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(storagePath + FileHandler.DRIVER_DB_PATH + "profile.png")))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }


    //----------------------------------------------------------------------------------------------
    // Services methods
    //----------------------------------------------------------------------------------------------

    private ServiceConnection mConnection = new ServiceConnection() {
        // Stores the SubsService binder and registers this activity as its listener once binding
        // completes; if the connection is lost, the listener is cleared.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and register as its listener
            binder = (SubsService.SubsBinder) service;
            binder.setBinderListener(NavigationActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            binder.setBinderListener(null);
        }
    };

    /**
     * On connection, this activity becomes the location service's listener, the service checks the
     * location state, the switch is set on and the service is marked available.
     */
    private ServiceConnection mConnectionLocationService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and register as its listener
            binderLocationService = (DtaxiLocationService.LocationBinder) service;
            binderLocationService.setBinderListener(NavigationActivity.this);
            binderLocationService.getService().checkLocationService();
            mActivateSwitch.setChecked(true);

            if(binderLocationService != null && binderLocationService.getService() != null){
                binderLocationService.getService().available = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            binderLocationService.setBinderListener(null);
        }
    };


    //----------------------------------------------------------------------------------------------
    // Refresh subscriptions to Demand Chats
    public void refreshChatSubs()
    {
        // Runs on the UI thread and restarts the chat subscriptions only when the SubsService
        // binder is connected and alive; otherwise it does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(binder != null && binder.isBinderAlive() && binder.getService() != null) {
                    binder.getService().initDemandsChatSubs();
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Interface methods :: SubsServiceListener
    //----------------------------------------------------------------------------------------------

    @Override
    public void showInformationMessage(final String message)
    {
        // The alert is shown from the UI thread, where dialogs must be created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInformationAlert(message);
            }
        });
    }

    public void showErrorMessage(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastGenerator.showMessage(message, 3);
            }
        });
    }

    @Override
    public void showLostFoundMessage(final String message, final String phone)
    {
        // Two actions: details opens LostObjectFragment through its drawer id without changing the
        // back stack, and call places or dials a call to the given phone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(NavigationActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(NavigationActivity.this);
                }
                builder.setTitle(R.string.message_information)
                        .setMessage(message)
                        .setNegativeButton("Ver Detalles", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                makeTransitionToFragment(R.id.navigation_drawer_demands_tab, true);
                            }
                        })
                        .setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without the CALL_PHONE permission the dialer opens with the number.
                                Intent callIntent = new Intent(ContextCompat.checkSelfPermission(NavigationActivity.this, Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + phone));
                                startActivity(callIntent);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
    }

    @Override
    public void messageReceived(ChatMessage message)
    {
        // A message counts only when its owner, text and demand id are all set. Its demand id goes
        // into the stored unread set in actionsCenter and into the local set behind the drawer
        // badge. The device vibrates through the service, and the chat list reloads only when it
        // is the open screen.
        if (message != null && message.getMessageOwner() != null && message.getMessage() != null && message.getDemandId() != null){
            actionsCenter.addUnreadMessagesForDemand(message.getDemandId());
            unreadMessagesSet.add(message.getDemandId());

            if(binder != null && binder.getService() != null)
                binder.getService().makeVibrate(2);

            // Refresh the Chat list
            if (mCurrentFragment instanceof ChatListFragment)
                mCurrentFragment.loadData();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Interface methods :: LocationServiceListener
    //----------------------------------------------------------------------------------------------

    private boolean mShowingAlertsDialog = false;
    /**
     * After the neutral button is pressed, no further location-disabled dialog is shown for this
     * activity. locationUnknowDialogShowedAlready likewise stops the unknown-location dialog once
     * its button is pressed.
     */
    private boolean dontShowLocationDialog = false;
    private boolean locationUnknowDialogShowedAlready = false;

    @Override
    public void locationServiceDisabled() {
        // Builds the dialog on every call but shows it only when the user has not opted out and
        // none is already showing. Pressing either button clears mShowingAlertsDialog, and both
        // buttons open the location settings; the dialog cannot be cancelled any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.location_service_disabled)).setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
                mShowingAlertsDialog = false;
            }

        }).setNeutralButton("No volver a mostrar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mShowingAlertsDialog = false;
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dontShowLocationDialog = true;
            }
        });

        builder.setCancelable(false);

        if(!dontShowLocationDialog) {
            if (!mShowingAlertsDialog){
                builder.create().show();
            }
            mShowingAlertsDialog = true;
        }
    }

    @Override
    public void locationUnknow() {
        // Each call shows a new dialog until the user has pressed its button once; after that, the
        // method does nothing.
        if(!locationUnknowDialogShowedAlready){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Tu localización es desconocida, intentalo mas tarde").setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    locationUnknowDialogShowedAlready = true;
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onLocationResolved() {
        // Do nothing
    }


    //----------------------------------------------------------------------------------------------
    // Others
    //----------------------------------------------------------------------------------------------

    public void showInformationAlert(String message)
    {
        AlertDialog.Builder builder;

        // While the dialog is showing, a new message is dropped rather than queued, so the first
        // text stays.
        if(dialogInformation == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);

            dialogInformation = builder.setTitle(R.string.message_information)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .create();
        }

        if(!dialogInformation.isShowing())
        {
            dialogInformation.setMessage(message);
            dialogInformation.show();
        }
    }

    /**
     * Names the file IMG_ plus a yyyyMMdd_HHmmss stamp, and createTempFile adds a unique number
     * and .jpg. The file goes in the app's external pictures folder, and its path is kept in
     * imageFilePath for onActivityResult.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".jpg",storageDir);

        // Keep the path to find the photo once the camera returns
        imageFilePath = image.getAbsolutePath();

        return image;
    }

}
