/*
 * Shows the taxi demands that match one DemandState, given as an argument, and lets the driver act
 * on each row. Rows come from two sources. A CursorLoader over a content-provider URI is built in
 * onCreateLoader and restarted by loadData, and updateAdapterData runs direct SQL queries that
 * replace the cursor at once after a server reply. Row clicks go to methods that call the
 * ActionsCenter singleton with an operation id read from integer resources. The replies arrive in
 * onWsSuccess or onWsError, which branch on that same id, switch to the UI thread and update the
 * adapter. mDemandState must be set in onCreate before onCreateView, since loading and syncing
 * both branch on it.
 */
package cu.pyxel.dtaxidriver.views.demand;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apollographql.apollo.exception.ApolloNetworkException;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.communication.response.AcceptDemandResponse;
import cu.pyxel.dtaxidriver.communication.response.DemandListResponse;
import cu.pyxel.dtaxidriver.communication.response.TerminateDemandResponse;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.CanceledType;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.recyclerview.CursorRecyclerViewAdapter;
import cu.pyxel.dtaxidriver.views.ActivityFragmentCommunicator;
import cu.pyxel.dtaxidriver.views.ChatActivity;
import cu.pyxel.dtaxidriver.views.NavigationActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class InboxDemandListFragment extends ParentOfFragmentsWithDemand
    implements CursorRecyclerViewAdapter.OnItemClickListener
    , LoaderManager.LoaderCallbacks<Cursor>
    , ActionsCenter.WebServiceCommunicationListener {

  /**
   * Created in onCreateView; every method that reads or changes rows assumes the view has already
   * been built.
   */
  private DemandRecyclerViewAdapter mAdapter;
  /**
   * Parsed in onCreate from the "demandState" argument set by newInstance; loadData,
   * updateAdapterData, syncronizeDemand and onCreateLoader all branch on it.
   */
  private DemandState mDemandState;
  /**
   * Set true right after onCreateView loads, so the next setUserVisibleHint call skips a second
   * load; that call then clears it, so later visibility changes reload.
   */
  private boolean mAlreadyLoaded;
  private RecyclerView mRecyclerView;

  /**
   * Application context taken in onAttach; used for queries, resources and toasts, including
   * inside web-service callbacks.
   */
  private Context mContext;
  private ToastGenerator toastGenerator;

  /**
   * The host activity, cast in onAttach and cleared in onDetach; doAction receives an int code and
   * a payload.
   */
  private ActivityFragmentCommunicator mActivityListener;

  /**
   * Captured in onCreate and used to post web-service callbacks onto the UI thread.
   */
  private Activity mActivity;

  /**
   * When true, the next onLoadFinished scrolls to the last row, then clears the flag.
   */
  private boolean mMoveToEnd = false;

  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Cursor from updateAdapterData; it is closed when another manual query replaces it or when the
   * loader delivers a non-null cursor.
   */
  private Cursor mManualCursor;

  /**
   * onCreate reads the state back with DemandState.valueOf, so toString must return the enum
   * constant's name for the round trip to work.
   */
  public static InboxDemandListFragment newInstance(DemandState demandState) {
    InboxDemandListFragment fragment = new InboxDemandListFragment();
    Bundle args = new Bundle();
    args.putString("demandState", demandState.toString());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void loadData() {
    LogHandler.writeInfoLog("DTAXI_DRIVER", "Reading database for demands with state '" + mDemandState + "'.");
    int loaderId = getResources().getInteger(R.integer.loader_finished_demands);
    if (mDemandState.equals(DemandState.ACCEPTED))
      loaderId = getResources().getInteger(R.integer.loader_accepted_demands);
    else if (mDemandState.equals(DemandState.SENDED) || mDemandState.equals(DemandState.PENDING))
      loaderId = getResources().getInteger(R.integer.loader_pending_demands);

    getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
  }

  /**
   * Queries the database at once with the same three cases as onCreateLoader, so a row change made
   * by a server reply appears before any loader reload. SENDED and PENDING pass the current time
   * in milliseconds, FINISHED passes -1, and the remaining states use the dashboard query. It also
   * stops the swipe spinner.
   */
  public void updateAdapterData() {
    Cursor cursor;
    if (mDemandState.equals(DemandState.SENDED) || mDemandState.equals(DemandState.PENDING)) {
      final long timeCurrent = Calendar.getInstance().getTimeInMillis();
      cursor = DemandEntity.mSqlManager.getByState(mContext, mDemandState.toString(), timeCurrent);
    } else if(mDemandState.equals(DemandState.FINISHED)){
      cursor = DemandEntity.mSqlManager.getByState(mContext, DemandState.FINISHED.rawValue(), -1);
    }else{
      cursor = DemandEntity.mSqlManager.getForDashboard(mContext);
    }
    refreshChatSubs();
    mAdapter.changeCursor(cursor);
    // A cursor queried here is this fragment's to close once another one replaces it; the loader
    // closes its own.
    if (mManualCursor != null)
      mManualCursor.close();
    mManualCursor = cursor;
    if (swipeRefreshLayout != null)
      swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * Only a NavigationActivity host refreshes chat subscriptions; any other host does nothing here.
   */
  private void refreshChatSubs(){
    if (mActivity instanceof NavigationActivity){
      ((NavigationActivity) mActivity).refreshChatSubs();
    }
  }

  public void setDemandUpdated(String demandId){
    mAdapter.setDemandUpdated(demandId);
  }

  /**
   * Variables is loaded on demand because the request needs the user name; onWsSuccess treats this
   * reply like a synchronization and reloads the list.
   */
  public void doRefreshDisponibleDemand(){
    Variables var = Variables.getTheInstance();
    if (!var.wasVariablesLoaded())
      var.loadVariables(mContext);
    int operationId = getResources().getInteger(R.integer.ws_operation_refresh_demands);
    ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext())
        .refreshDisponibleDemands(var.getUserName(), this, operationId);
  }

  /**
   * Called from onCreateView and from swipe-to-refresh; a successful reply reloads the list
   * through loadData.
   */
  public void syncronizeDemand() {
    Variables var = Variables.getTheInstance();
    if (!var.wasVariablesLoaded())
      var.loadVariables(mContext);
    int operationId;
    // Both branches use the same operation id, synch_with_server. Only the service method
    // differs: open offers are synchronized, and the driver's own demands are fetched. Any state
    // not listed does nothing.
    switch (mDemandState) {
      case PENDING:
      case SENDED:
        operationId = getResources().getInteger(R.integer.synch_with_server);
        ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext())
            .synchronizeDemands(mContext, var.getUserName(), this, operationId);
       break;
      case IN_COURSE:
      case STARTED:
      case ACCEPTED:
      case ASSIGNED:
      case FINISHED:
        operationId = getResources().getInteger(R.integer.synch_with_server);
        ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext())
            .getDriverDemands(mContext, var.getUserName(), this, operationId);
        break;
        default:
          break;
    }
  }

  /**
   * The reply arrives in onWsSuccess under ws_operation_start_demand, which refreshes the row and
   * sends action codes 4 and then 1 to the host.
   */
  public void doStartDemand(DemandEntity demand) {
    int operationId = getResources().getInteger(R.integer.ws_operation_start_demand);
    ActionsCenter.getTheInstance(application)
        .startDemand(demand, mContext, this, operationId);
  }

  //Pasar a la pantalla del mapar, para ver la ubicacion del cliente
  public void doLocateClient(DemandEntity demand) {
    // Only these four states send action 1; PENDING, SENDED and FINISHED demands are ignored.
    if (DemandState.ACCEPTED.rawValue().equals(demand.getState())
        || DemandState.STARTED.rawValue().equals(demand.getState())
        || DemandState.IN_COURSE.rawValue().equals(demand.getState())
        || DemandState.ASSIGNED.rawValue().equals(demand.getState())) {
      mActivityListener.doAction(1, demand);
    }
  }

  /**
   * Opens no dialog: with openChat it starts ChatActivity for the demand's UUID, otherwise it
   * places a phone call to the client.
   */
  private void showUrlDialog(final DemandEntity demand, boolean openChat){
    if (openChat) {
      Intent intent = new Intent(getContext(), ChatActivity.class);
      intent.putExtra(ChatActivity.DEMAND_ID_PARAM, demand.getUUId());
      startActivity(intent);
    }else {
      // ACTION_CALL dials immediately and requires the CALL_PHONE permission; without it the
      // dialer opens with the number instead. A trace entry is recorded after the call is started.
      Intent call = new Intent(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
          == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
      call.setData(Uri.parse("tel:"+demand.getClient().getPhone()));
      startActivity(call);

      ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext())
          .traceCreate(demand.getUUId(), "LLAMADA AL CLIENTE",
              "El chofer ha llamado al cliente");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement ActivityFragmentCommunicator, or this cast throws
    // ClassCastException.
    mActivityListener = (ActivityFragmentCommunicator) context;
    mContext = context.getApplicationContext();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // valueOf throws if the stored name matches no constant; without arguments mDemandState stays
    // null.
    if (getArguments() != null)
      mDemandState = DemandState.valueOf(getArguments().getString("demandState"));

    mActivity = getActivity();
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container
      , Bundle savedInstanceState) {
    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_demand_list
        , container, false);

    // Set the adapter
    mRecyclerView = (RecyclerView) view.findViewById(R.id.list);

    //Fine tune recycler view
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    // New rows animate in over 2000 ms and removed rows over 600 ms.
    itemAnimator.setAddDuration(2000);
    itemAnimator.setRemoveDuration(600);
    mRecyclerView.setItemAnimator(itemAnimator);
    mRecyclerView.setHasFixedSize(true);

    Context context = mRecyclerView.getContext();
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    mAdapter = new DemandRecyclerViewAdapter(mContext, this
        , ActionsCenter.getTheInstance((DtaxiDriver) mContext.getApplicationContext())
        .getUnreadMessagesDemandIdSet());
    mRecyclerView.setAdapter(mAdapter);

    // Cached rows are shown first, then syncronizeDemand asks the server, and its successful reply
    // reloads the list. mAlreadyLoaded stops the next visibility hint from loading a second time.
    loadData();
    mAlreadyLoaded = true;

    syncronizeDemand();

    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
    if (swipeRefreshLayout != null){
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          syncronizeDemand();
        }
      });
    }

    toastGenerator = ToastGenerator.getInstance(mContext);
    return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    // Loads only when not just loaded, visible and attached. Trace: onCreateView sets the flag, so
    // the first visible hint skips and clears it, and the next visible hint loads.
    if (!(mAlreadyLoaded) && (isVisibleToUser) && (isAdded()))
      loadData();

    mAlreadyLoaded = false;
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mActivityListener = null;
  }

  @Override
  public void onCursorRecyclerViewItemClick(RecyclerView.ViewHolder viewHolder, View view) {
    DemandRecyclerViewAdapter.ViewHolder vh = (DemandRecyclerViewAdapter.ViewHolder) viewHolder;
    if (view != null) {
      int viewId = view.getId();
      if (viewId == vh.mRejectButton.getId())
        doCancelDemand(vh.mItem);

      else if (viewId == vh.mRejectAcceptedButton.getId())
        doFinishDemand(vh.mItem);

      else if (viewId == vh.mAcceptButton.getId())
        doAcceptDemand(vh.mItem);

      else if (viewId == vh.mStartButton.getId())
        onStartDemand(vh.mItem);

      else if (viewId == vh.mPickupButton.getId())
        doPickupClient(vh.mItem);

      else if (viewId == vh.mChatButton.getId()) {
        // A failure while starting the chat screen is printed instead of crashing the click
        // handler.
        try {
          showUrlDialog(vh.mItem, true);
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }

      else if(viewId == vh.mCallButton.getId()){
        showUrlDialog(vh.mItem, false);
      }

      else if (viewId == vh.mMapButton.getId())
        doLocateClient(vh.mItem);

      else if (viewId == vh.mCardView.getId()) {

      }

      else if (viewId == vh.mSetAlarmButton.getId()) {
        doSetAlarm(vh.mItem);
      }
    }
  }

  @Override
  public void onDemandIconClick(CanceledType canceledType) {
    // Sends action code 6 with a warning text for the two flagged cancel types; any other type
    // shows nothing.
    switch (canceledType) {
      case DANGEROUS_ZONE:
        mActivityListener.doAction(6,
            "Esta demanda ha sido cancelada por un chofer, se trata de una ZONA PELIGROSA, tenga cuidado.");
        break;
      case CLIENT_SUSPECT:
        mActivityListener.doAction(6,
            "Esta demanda ha sido cancelada por un chofer, pues se sospecha de una actitud VIOLENTA por parte del CLIENTE.");
        break;
      default:
        break;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Uri uri;
    if (mDemandState.equals(DemandState.SENDED) || mDemandState.equals(DemandState.PENDING)) {
      final long timeCurrent = Calendar.getInstance().getTimeInMillis();
      uri = DemandEntity.mContentProviderHelper.createUriToListByState(
          mDemandState.toString(), timeCurrent);
    } else if(mDemandState.equals(DemandState.FINISHED)){
      uri = DemandEntity.mContentProviderHelper.createUriToListByState(mDemandState.toString(), 0);
    }else{
      uri = DemandEntity.mContentProviderHelper.createUriToListForDashboard();
    }

    return new CursorLoader(mContext, uri, null, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // moveToFirst doubles as an emptiness test, so an empty or null cursor logs a warning.
    if (data != null && data.moveToFirst())
      LogHandler.writeInfoLog("DTAXI_DRIVER", "Listing '" + data.getCount() + "' demands with state '"
          + mDemandState + "'.");
    else
      LogHandler.writeWarningLog("DTAXI_DRIVER", "No demands found with state '" + mDemandState + "'.");

    RecyclerView recyclerView = mRecyclerView;
    ((DemandRecyclerViewAdapter) recyclerView.getAdapter()).swapCursor(data);
    // Once the loader has delivered data, the earlier manual cursor is no longer shown and is
    // closed here.
    if (data != null && mManualCursor != null) {
      mManualCursor.close();
      mManualCursor = null;
    }
    if (mMoveToEnd)
      recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);

    mMoveToEnd = false;
  }

  @Override
  public void onWsError(final Exception e, final int errorCode, final Object requestObject
      , final int idWs) {
    if (mActivity != null) {
      mActivity.runOnUiThread(new Runnable() {
        public void run() {
          if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

          showProgress(false);
          if (e != null) {
            if (e instanceof SSLHandshakeException)
              toastGenerator.showMessage(mContext.getString(R.string.message_wrong_certificate_key)
                  , 3);
            else if (e instanceof ApolloNetworkException) {
              try {
                showRetryDialog();
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else
              toastGenerator.showMessage(e.getMessage(), 3);

          } else {
            // With no exception, errorCode is turned into a message by the response class that
            // matches the request id. The ids are read through mContext, which stays valid after
            // the fragment is detached.
            if (idWs == mContext.getResources().getInteger(R.integer.ws_operation_cancel_demand)) {
              toastGenerator.showMessage(TerminateDemandResponse.Errors
                  .getProperErrorMessage(mContext, errorCode), 3);
            }
            else if (idWs == mContext.getResources().getInteger(R.integer.ws_operation_refresh_demands)) {
              toastGenerator.showMessage(DemandListResponse.Errors
                  .getProperErrorMessage(mContext, errorCode), 3);
            }
            else if (idWs == mContext.getResources().getInteger(R.integer.ws_operation_accept_demand)) {
              toastGenerator.showMessage(AcceptDemandResponse.Errors
                  .getProperErrorMessage(mContext, errorCode), 3);

              // For accept error codes 3 and 4 the demand's row is dropped from the list. The
              // position is read before updateAdapterData replaces the cursor, so it refers to the
              // row as it was displayed.
              if (errorCode == 3 || errorCode == 4) {
                DemandEntity demand = (DemandEntity) requestObject;
                int position = mAdapter.getElementPosition(demand.getId());
                updateAdapterData();
                mAdapter.remove(position);
              }
            }
          }
        }
      });
    } else
      Log.e(this.getClass().getSimpleName(), e.getMessage());
  }

  @Override
  public void onWsSuccess(final Object result, final int idWs) {
    try{
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        try {
          showProgress(false);
          if (idWs == getResources().getInteger(R.integer.ws_operation_cancel_demand)) {
            DemandEntity demand = (DemandEntity) result;
            int position = mAdapter.getElementPosition(demand.getId());
            updateAdapterData();
            mAdapter.remove(position);
            mAdapter.notifyItemRemoved(position);

            toastGenerator.showMessage(mContext.getString(R.string.demand_cancelled)
                , 2);
          }
          else if (idWs == getResources().getInteger(R.integer.ws_operation_refresh_demands)
              || idWs == getResources().getInteger(R.integer.synch_with_server)) {
            // Restarting the loader replaces the manual cursor with fresh loader data once it
            // arrives.
            loadData();
            refreshChatSubs();
            swipeRefreshLayout.setRefreshing(false);
          }
          else if (idWs == getResources().getInteger(R.integer.ws_operation_accept_demand)) {
            DemandEntity dem = (DemandEntity) result;
            int position = mAdapter.getElementPosition(dem.getId());

            updateAdapterData();
            mAdapter.remove(position);
            mAdapter.notifyItemRemoved(position);

            toastGenerator.showMessage(mContext.getString(R.string.demand_accepted)
                , 1);

            // An accepted demand that departs within 20 minutes offers to start the trip right
            // away.
            askIfStartDemand(dem);
          }
          else if (idWs == getResources().getInteger(R.integer.finish_viaje)) {
            int position = mAdapter.getElementPosition(((DemandEntity) result).getId());
            updateAdapterData();
            mAdapter.remove(position);
            mAdapter.notifyItemRemoved(position);

            // The finished demand is passed to the host under action code 5.
            mActivityListener.doAction(5, result);
            toastGenerator.showMessage("Demanda finalizada!", 1);
          }
          else if (idWs == getResources().getInteger(R.integer.ws_operation_start_demand)) {
            updateAdapterData();
            int position = mAdapter.getElementPosition(((DemandEntity) result).getId());
            mAdapter.notifyItemChanged(position);
            mActivityListener.doAction(4, result);
            mActivityListener.doAction(1, result);
          }
          else if (idWs == getResources().getInteger(R.integer.ws_operation_pickup_client)) {
            updateAdapterData();
            int position = mAdapter.getElementPosition(((DemandEntity) result).getId());
            mAdapter.notifyItemChanged(position);
            // After pickup, the map is opened through doLocateClient when the demand's state
            // qualifies.
            doLocateClient((DemandEntity) result);
          }
        }catch (Exception ex){
          ex.printStackTrace();
        }
      }
    });
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  private void askIfStartDemand(final DemandEntity demand) {
    if (demand != null) {
      long dateDeparture = demand.getDate();
      // Math.abs counts time both before and after departure. Example: departure 15 minutes ahead
      // gives 15, so the dialog appears; 25 minutes ago gives 25, so nothing is shown. convert
      // truncates, so 20 minutes 59 seconds counts as 20 and still asks.
      long timePassed = Math.abs(dateDeparture - Calendar.getInstance().getTimeInMillis());
      long minutesFromDeparture = TimeUnit.MINUTES.convert(timePassed, TimeUnit.MILLISECONDS);

      if (minutesFromDeparture <= 20) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Comenzar viaje");
        builder.setMessage("¿Desea comenzar el viaje ahora?");

        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onStartDemand(demand);
            dialog.dismiss();
          }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        builder.show();
      }
    }
  }

  /**
   * With no unfinished demands, or a null list, the new demand starts at once. Otherwise a dialog
   * that cannot be dismissed by back asks first; accepting sends the finish request for the first
   * listed demand and then the start request, without waiting for the finish reply. Cancel starts
   * nothing.
   */
  private void askIfFinishOldDemand(final DemandEntity demandToStart) {
    // Ask to finish the oldest unfinished demand before starting a new one
    final ArrayList<DemandEntity> demands = DemandEntity.mSqlManager.getUnfinishedDemands(mContext);
    if (demands != null && !demands.isEmpty()) {
      final Dialog dialog = new Dialog(getActivity());
      dialog.setContentView(R.layout.dialog_finish_old_demand);
      dialog.setCancelable(false);
      dialog.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onFinishDemand(demands.get(0));
          if (demandToStart != null)
            doStartDemand(demandToStart);

          dialog.dismiss();
          showProgress(false);
        }
      });

      dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          showProgress(false);
        }
      });

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          dialog.show();
        }
      });
    } else {
      if (demandToStart != null)
        doStartDemand(demandToStart);
    }
  }

  @Override
  protected void onAcceptedSetAlarm(boolean isSuccess, DemandEntity demand) {
    if (isSuccess) {

      toastGenerator.showMessage("Se ha agregado la alarma satisfactoriamente"
          , 0);

      // A PENDING list does not refresh its row after an alarm is set; other lists re-query and
      // redraw the row.
      if (!mDemandState.equals(DemandState.PENDING)) {
        int position = mAdapter.getElementPosition(demand.getId());
        updateAdapterData();
        mAdapter.notifyItemChanged(position);
      }
    } else
      toastGenerator.showMessage(mContext.getString(R.string.alarm_set_error)
          , 3);
  }

  @Override
  protected void onAcceptedCancelDemand(DemandEntity demand, String observations) {
    // The reply is handled under ws_operation_cancel_demand in onWsSuccess or onWsError.
    ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext())
        .cancelDemand(demand, observations, mContext, this
        , getResources().getInteger(R.integer.ws_operation_cancel_demand));
  }

  @Override
  protected void onClickPropagated(View v) {

  }

  @Override
  protected void onAcceptDemand(DemandEntity demand) {
    // The progress shown here is hidden again in onWsSuccess or onWsError, since both begin with
    // showProgress(false).
    showProgress(true);
    ActionsCenter.getTheInstance((DtaxiDriver)mContext.getApplicationContext()).acceptDemand(demand, mContext, this
        , getResources().getInteger(R.integer.ws_operation_accept_demand), false, false);
  }

  protected void onStartDemand(final DemandEntity demand) {
    // Starting always passes through the check for an unfinished demand, whether it comes from the
    // button or from the dialog after accepting.
    askIfFinishOldDemand(demand);
  }

  @Override
  protected void onPickupClient(final DemandEntity demand) {
    showProgress(true);
    ActionsCenter.getTheInstance(application).pickupClient(demand, mContext, this
        , getResources().getInteger(R.integer.ws_operation_pickup_client));
  }

  @Override
  protected void onFinishDemand(final DemandEntity demand) {
    showProgress(true);
    ActionsCenter.getTheInstance(application).finishDemand(demand, mContext, this
        , getResources().getInteger(R.integer.finish_viaje));
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }
}
