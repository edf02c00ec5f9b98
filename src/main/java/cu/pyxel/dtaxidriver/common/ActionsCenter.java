/*
 * Runs the driver app's GraphQL actions and mirrors their results into the local demand and client
 * tables, as one shared instance. Each action builds a query or mutation and sends it through
 * callGraphQuery or callGraphMutation, which attach the stored token when there is one. The Apollo
 * callback then either updates local rows, records a trace and reports to the caller's listener,
 * or hands the first server error to handleTokenExpired. For an invalid-token error,
 * handleTokenExpired logs in again with the stored credentials and reloads driverAccountInfo, and
 * the action then re-issues itself. Demand alarms go through AlarmManager, keyed by the demand's
 * local row id, and the unread-chat set is written back to preferences whenever it changes.
 */
package cu.pyxel.dtaxidriver.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;

import cu.pyxel.dtaxidriver.AcceptDemandMutation;
import cu.pyxel.dtaxidriver.CancelDemandByDriverMutation;
import cu.pyxel.dtaxidriver.ChangePassMutation;
import cu.pyxel.dtaxidriver.ChatClientListQuery;
import cu.pyxel.dtaxidriver.ChatSendMutation;
import cu.pyxel.dtaxidriver.CheckDriverStatusQuery;
import cu.pyxel.dtaxidriver.DeclineDemandMutation;
import cu.pyxel.dtaxidriver.DemandByDriverQuery;
import cu.pyxel.dtaxidriver.DemandListQuery;
import cu.pyxel.dtaxidriver.DemandUpdateByDriverMutation;
import cu.pyxel.dtaxidriver.DriverSubscription;
import cu.pyxel.dtaxidriver.DriverUpdateMutation;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.FinishDemandMutation;
import cu.pyxel.dtaxidriver.LastApkQuery;
import cu.pyxel.dtaxidriver.LastDriverPositionDetailQuery;
import cu.pyxel.dtaxidriver.LoginQuery;
import cu.pyxel.dtaxidriver.LostObjectsDriverQuery;
import cu.pyxel.dtaxidriver.MessageListQuery;
import cu.pyxel.dtaxidriver.PickUpClientMutation;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.StartDemandMutation;
import cu.pyxel.dtaxidriver.TraceCreateMutation;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.data.apidata.Client;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.data.model.entities.ClientEntity;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.fragment.Results;
import cu.pyxel.dtaxidriver.type.CanceledType;
import cu.pyxel.dtaxidriver.type.DemandDriverInput;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.type.DriverState;
import cu.pyxel.dtaxidriver.type.DriverUpdateInput;
import cu.pyxel.dtaxidriver.type.TraceInput;
import cu.pyxel.dtaxidriver.utils.DateConverter;
import cu.pyxel.dtaxidriver.utils.GeoMath;
import cu.pyxel.dtaxidriver.utils.TextEncryption;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.Utils;
import cu.pyxel.dtaxidriver.views.notifications.AlarmReceiverActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * <h1>Class used to perform actions</h1>
 */
public class ActionsCenter
{
	/**
	 * Built on the first getTheInstance call and cleared by dispose, so the next getTheInstance
	 * call builds a new object that reads the account info again.
	 */
	private static ActionsCenter theInstance;
	/**
	 * Application object that supplies the Apollo clients, string resources and the database
	 * context. Methods that take their own Context use that argument for alarms and row updates
	 * instead.
	 */
	final DtaxiDriver context;
	private final DemandState[] states = DemandState.values();
	/**
	 * Credentials, id and token of the logged-in driver. callGraphQuery and callGraphMutation read
	 * the token from it, the driver mutations use its id, and handleTokenExpired replaces the
	 * whole object after saving a new token.
	 */
	DtaxiDriverAccountInfo driverAccountInfo;
	ToastGenerator toastGenerator;
	/**
	 * UUIDs of demands with unread chat messages. The set is loaded from the "uread_messages"
	 * preference and written back in full after each add or remove that changes it.
	 */
	Set<String> unreadMessagesDemandIdSet;
	/**
	 * Makes the login trace go out once per instance, so later logins through getNewToken during
	 * token refresh do not add it again.
	 */
	private boolean registeredTraceLogin = false;

	/**
	 * Private constructor
	 *
	 * @param context Application context
	 */
	private ActionsCenter(DtaxiDriver context)
	{
		this.context = context;
		// Variables must be loaded before the account lookup below, because that lookup is keyed
		// by the user name Variables holds.
		Variables variables = Variables.getTheInstance();
		if (!variables.wasVariablesLoaded())
		{
			variables.loadVariables(context);
		}

		unreadMessagesDemandIdSet = Utils.getStringSet(context, "uread_messages");
		// May give null when no account matches; the call helpers then fall back to the client
		// without a token.
		driverAccountInfo = AccountHandler.getAccountInfo(context, variables.getUserName());
		toastGenerator = ToastGenerator.getInstance(context);
	}

	/**
	 * Returns the same set object kept here, so changes made through it reach preferences only
	 * when a later add or remove here changes the set and writes it back.
	 */
	public Set<String> getUnreadMessagesDemandIdSet()
	{
		return unreadMessagesDemandIdSet;
	}

	/**
	 * A null id is ignored. Preferences are written only when the id was actually in the set, so
	 * removing an absent id costs no write.
	 */
	public void removeUnreadMessagesForDemand(String demandId)
	{
		if (demandId != null)
			if (unreadMessagesDemandIdSet.remove(demandId))
				Utils.putStringSet(context, "uread_messages", unreadMessagesDemandIdSet);
	}

	/**
	 * A null id is ignored. Adding an id that is already present leaves the set unchanged and
	 * triggers no write.
	 */
	public void addUnreadMessagesForDemand(String demandId)
	{
		if (demandId != null)
			if (unreadMessagesDemandIdSet.add(demandId))
				Utils.putStringSet(context, "uread_messages", unreadMessagesDemandIdSet);
	}

	/**
	 * Method used to ge an instance of the ActionsCenter
	 *
	 * @param context Application context
	 *
	 * @return New instance
	 */
	public static ActionsCenter getTheInstance(DtaxiDriver context)
	{
		// Only the context from the call that creates the instance is kept; later callers'
		// arguments are ignored until dispose clears the instance.
		if (theInstance == null)
		{
			theInstance = new ActionsCenter(context);
		}

		return theInstance;
	}

	/**
	 * Clear reference
	 */
	public void dispose()
	{
		// Only the static reference is dropped. Code still holding the old object keeps using it,
		// with its loaded account info and unread set.
		theInstance = null;
	}

	/**
	 * Method used to communicate with the server and login the user
	 *
	 * @param email    Email
	 * @param password Password
	 * @param callback Callback for failure or success
	 * @param <T>      Type
	 */
	public <T> void autenticateUser(String email, String password, final ApolloCall.Callback<LoginQuery.Data> callback)
	{
		// The email is written to the info log in clear text. The login callback belongs to the
		// caller; this method does not read the result.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Login with user '" + email + "'.");
		// Enqueued asynchronously, so the trace below is queued without waiting for the login to
		// succeed.
		callGraphQuery(new LoginQuery(email, password), LoginQuery.Data.class, callback);

		if (!registeredTraceLogin)
		{
			// Passing null as demand id means traceCreate adds no demand to the trace.
			traceCreate(null, "Inicio", "El chofer se ha autenticado en el sistema");
			registeredTraceLogin = true;
		}
	}

	/**
	 * Method used to get a new token
	 *
	 * @param callback Callback for failure or success
	 */
	public void getNewToken(final ApolloCall.Callback<LoginQuery.Data> callback)
	{
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Requesting token.");
		// Re-logs in with the stored user name and password. driverAccountInfo must be non-null
		// here or this throws before any request is sent.
		autenticateUser(driverAccountInfo.userName, driverAccountInfo.password, callback);
	}

	/**
	 * Method used to communicate with the server
	 *
	 * @param query    GraphQl query
	 * @param callback Callback for failure or success
	 * @param <T>      Type
	 */
	public <T extends Operation.Data> void callGraphQuery(@NotNull Query query, Class<T> clazz, final ApolloCall.Callback<T> callback)
	{
		// Uses the token client only when both the account info and its token exist; otherwise the
		// default client sends the query. The clazz argument plays no part in the call.
		if (driverAccountInfo != null && driverAccountInfo.applicationToken != null)
			context.getApolloClient(driverAccountInfo.applicationToken).query(query).enqueue(callback);
		else
			context.getApolloClient().query(query).enqueue(callback);
	}

	/**
	 * Method used to communicate with the server
	 *
	 * @param mutation GraphQl mutation
	 * @param callback Callback for failure or success.
	 * @param <T>      Type
	 */
	public <T extends Operation.Data> void callGraphMutation(@NotNull Mutation mutation, final ApolloCall.Callback<T> callback)
	{
		// Same client choice as callGraphQuery, for mutations. traceCreate calls this with a null
		// callback because it ignores the outcome.
		if (driverAccountInfo != null && driverAccountInfo.applicationToken != null)
			context.getApolloClient(driverAccountInfo.applicationToken).mutate(mutation).enqueue(callback);
		else
			context.getApolloClient().mutate(mutation).enqueue(callback);
	}

	/**
	 * The request code is the demand's local row id cast to int, so each demand gets its own
	 * PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one for the same id. The trigger
	 * time is the demand date minus alarmTimeBefore minutes: a demand at 10:00 with 15 fires at
	 * 09:45, and RTC_WAKEUP wakes the device for it. The PendingIntent is returned so a caller can
	 * undo the alarm if its local save fails.
	 */
	private PendingIntent createAnAlarm(Context context, DemandEntity demand, int alarmTimeBefore)
	{
		Intent myIntent = new Intent(context, AlarmReceiverActivity.class);
		int requestCode = (int) demand.getId();
		myIntent.putExtra("id", demand.getUUId());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(demand.getDate());
		calendar.add(Calendar.MINUTE, -alarmTimeBefore);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		return pendingIntent;
	}

	/**
	 * Removes the alarm from AlarmManager and then cancels the PendingIntent itself, so a copy
	 * held elsewhere can no longer fire.
	 */
	public void cancelAnAlarm(Context context, PendingIntent pendingIntent)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * Order: the server stores the new lead time first; only after a response without errors are
	 * the local alarm and the database row changed. callback may be null, and on success it
	 * receives a null response.
	 */
	public void setAlarmForDemand(final DemandEntity demand, final int alarmTimeBefore, final Context context, final ApolloCallbackActivity callback)
	{
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Setting alarm for demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(DemandUpdateByDriverMutation.builder().id(demand.getUUId()).resource(DemandDriverInput.builder().alarmTimeBefore(alarmTimeBefore).build()).build(), new ApolloCall.Callback<Operation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<Operation.Data> response)
			{
				// On errors, every GraphQL error is passed to onFailure in turn, so a response
				// with two errors calls callback.onFailure twice. There is no token-refresh retry
				// on this path.
				if (!response.hasErrors())
				{
					LogHandler.writeInfoLog("DTAXI_DRIVER", "Alarm set for demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' with notification to the server.");

					// The alarm is scheduled before the row update so that the catch below can
					// cancel it if saving fails, and no alarm outlives a failed save.
					final PendingIntent pendingIntent = createAnAlarm(context, demand, alarmTimeBefore);

					try
					{
						demand.setAlarm(alarmTimeBefore);
						DemandEntity.mSqlManager.update(context, demand);
						LogHandler.writeInfoLog("DTAXI_DRIVER", "Alarm set for demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' with '" + alarmTimeBefore + "'");
						if (callback != null)
							callback.onResponse(null);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".setAlarmForDemand(): " + e.getMessage());
						// The failure is shown as a toast lasting 3 units of ToastGenerator's own
						// measure, and callback is not told about it.
						toastGenerator.showMessage(context.getString(R.string.demand_updating_error), 3);
						cancelAnAlarm(context, pendingIntent);
					}
				} else
					for (Error error : response.errors())
						this.onFailure(new ApolloException(error.message()));
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Null-checked because setAlarmForDemand accepts a null callback.
				if (callback != null)
					callback.onFailure(e);
				LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".setAlarmForDemand(): " + e.getMessage());
			}
		});
	}

	/**
	 * Sends AVAILABLE or NOAVAILABLE together with the position. The state-change trace is
	 * recorded once the server has accepted the change.
	 */
	public void setDriverStatus(final boolean status, final double latitude, final double longitude, @NotNull final ApolloCallbackActivity callback)
	{
		// true sends AVAILABLE and false sends NOAVAILABLE, always together with the given
		// position.
		callGraphMutation(DriverUpdateMutation.builder().id(driverAccountInfo.id).resource(DriverUpdateInput.builder().state(status ? DriverState.AVAILABLE : DriverState.NOAVAILABLE).latitude(latitude).longitude(longitude).build()).build(), new ApolloCall.Callback<DriverUpdateMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DriverUpdateMutation.Data> response)
			{
				if (!response.hasErrors())
				{
					// The caller hears of success before the trace is queued; a trace failure is
					// swallowed by traceCreate and cannot change this result.
					callback.onResponse(response);
					traceCreate("", "Cambio estado", "El chofer esta ahora " + (status ? "DISPONIBLE" : "NO DISPONIBLE"));
				} else
				{
					// Only the first error is examined. On a refreshed token the same status and
					// position are sent again by recursion with the same callback.
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							// This listener has no onFailure of its own, so the call resolves to
							// the enclosing Apollo callback's onFailure and ends in
							// callback.onFailure.
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							setDriverStatus(status, latitude, longitude, callback);
						}
					});
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				callback.onFailure(e);
			}

			@Override
			public void onNetworkError(@NotNull ApolloNetworkException e)
			{
				// Network errors take the same path as other failures.
				callback.onFailure(e);
			}
		});
	}

	/**
	 * Method used to get all the available demands
	 *
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void refreshDisponibleDemands(final String driverUser, @NonNull final WebServiceCommunicationListener callback, int callbackId)
	{
		// Fetches demands in SENDED or PENDING state, stores them locally, and reports how many
		// the server returned.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Refreshing disponibles list.");

		final int taskId = callbackId;
		// Local list that hides the states field. It is passed to makeInsertDemand so that local
		// deletions only touch these two states.
		ArrayList<DemandState> states = new ArrayList<>();
		states.add(DemandState.SENDED);
		states.add(DemandState.PENDING);

		ApolloCall.Callback<DemandListQuery.Data> apolloCallback = new ApolloCall.Callback<DemandListQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DemandListQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							// Re-runs the whole refresh once handleTokenExpired has stored a new
							// token.
							refreshDisponibleDemands(driverUser, callback, callbackId);
						}
					});
				else
				{
					try
					{
						if (response.data().demandsByStatesV2() != null)
						{
							// includePast false makes insertDemand skip demands dated in the past.
							// The false flag means an empty list clears only PENDING and SENDED
							// rows.
							makeInsertDemand(response.data().demandsByStatesV2(), false, false, states);
						}
						// The count is the server's list size, not the number of rows stored. A
						// null list throws here and is reported through onFailure with code 502.
						callback.onWsSuccess(response.data().demandsByStatesV2().size(), taskId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".refreshDisponibleDemands(): " + e.getMessage());
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Every failure of this refresh, including local storage errors, reaches the
				// listener with code 502 and null data.
				callback.onWsError(e, 502, null, taskId);
			}
		};

		callGraphQuery(DemandListQuery.builder().states(states).build(), DemandListQuery.Data.class, apolloCallback);
	}

	/**
	 * Method used to synchronize all the pending demands in the server with the local demands in their respective states
	 *
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void synchronizeDemands(final Context context, final String driverUser, @NonNull final WebServiceCommunicationListener callback, int callbackId)
	{
		// Pulls every open demand, from SENDED through IN_COURSE, and reconciles the local table
		// with it.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Synchronizing demands.");

		final int taskId = callbackId;
		ArrayList<DemandState> states = new ArrayList<>();
		states.add(DemandState.SENDED);
		states.add(DemandState.PENDING);
		states.add(DemandState.ACCEPTED);
		states.add(DemandState.ASSIGNED);
		states.add(DemandState.STARTED);
		states.add(DemandState.IN_COURSE);

		// With a non-empty answer, makeInsertDemand deletes local rows in any of these six states
		// whose UUID the server no longer lists.
		DemandListQuery demandListQuery = DemandListQuery.builder().states(states).build();

		ApolloCall.Callback<DemandListQuery.Data> apolloCallback = new ApolloCall.Callback<DemandListQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DemandListQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							synchronizeDemands(context, driverUser, callback, callbackId);
						}
					});
				else
				{
					try
					{
						if (response.data().demandsByStatesV2() != null)
						{
							// The false flags keep past-dated demands out, and an empty answer
							// only clears PENDING and SENDED, leaving accepted and running demands
							// in place.
							makeInsertDemand(response.data().demandsByStatesV2(), false, false, states);
						}
						// Inside the try block, as in refreshDisponibleDemands: a failed local insert
						// or a null list ends in onFailure with code 502 only.
						callback.onWsSuccess(response.data().demandsByStatesV2().size(), taskId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".refreshDisponibleDemands(): " + e.getMessage());
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 502 marks every failure of the sync, whether network, server or local.
				callback.onWsError(e, 502, null, taskId);
			}
		};

		ActionsCenter.this.callGraphQuery(demandListQuery, DemandListQuery.Data.class, apolloCallback);
	}

	/**
	 * Fetches the driver's own demands, finished ones included, without a date filter.
	 */
	public void getDriverDemands(final Context context, final String driverUser, @NonNull final WebServiceCommunicationListener callback, int callbackId)
	{
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Synchronizing driver demands.");

		final int taskId = callbackId;
		ArrayList<DemandState> states = new ArrayList<>();

		states.add(DemandState.ACCEPTED);
		states.add(DemandState.ASSIGNED);
		states.add(DemandState.STARTED);
		states.add(DemandState.IN_COURSE);
		states.add(DemandState.FINISHED);

		// PENDING is not in this list, so an empty answer leaves pending rows alone while the flag
		// below clears the active ones.
		DemandByDriverQuery demandByDriverQuery = DemandByDriverQuery.builder().states(states).build();

		ApolloCall.Callback<DemandByDriverQuery.Data> apolloCallback = new ApolloCall.Callback<DemandByDriverQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DemandByDriverQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							getDriverDemands(context, driverUser, callback, callbackId);
						}
					});
				else
				{
					try
					{
						if (response.data().demandsByStatesWithoutDate() != null)
						{
							// Both flags are true. Past-dated demands are stored, which finished
							// trips need, and an empty answer deletes every local STARTED,
							// IN_COURSE, ACCEPTED and ASSIGNED row.
							makeInsertDemand(response.data().demandsByStatesWithoutDate(), true, true, states);
						}
						callback.onWsSuccess(response.data().demandsByStatesWithoutDate().size(), taskId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".getDriverDemands(): " + e.getMessage());
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Reported with code 502, like the other list loaders.
				callback.onWsError(e, 502, null, taskId);
			}
		};

		ActionsCenter.this.callGraphQuery(demandByDriverQuery, DemandByDriverQuery.Data.class, apolloCallback);
	}

	/**
	 * Method used to accept a demand
	 *
	 * @param demand     Demand to accept
	 * @param context    Activity context
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 * @param isUrgent   true when called for an assigned urgent demand
	 */
	public void acceptDemand(final DemandEntity demand, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId, final boolean alarm, final boolean isUrgent)
	{
		// Flow: the server accepts, a trace is queued, an optional alarm is set from the demand's
		// stored lead time, then the state and lead time from the response are saved locally.
		// Failures report code 1 with the demand as data.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Accepting demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(AcceptDemandMutation.builder().demandId(demand.getUUId()).build(), new ApolloCall.Callback<AcceptDemandMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<AcceptDemandMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							acceptDemand(demand, context, callback, callbackId, alarm, isUrgent);
						}
					});
				} else
				{
					// Queued before the local update, so the trace is recorded even when the local
					// save below fails.
					traceCreate(demand.getUUId(), "Aceptar demanda", "El chofer ha aceptado la demanda");

					final PendingIntent pendingIntent;

					// Uses the lead time the demand already has; a different value in the response
					// is stored below but does not move this alarm.
					if (alarm)
						pendingIntent = createAnAlarm(context, demand, demand.getAlarm());
					else
						pendingIntent = null;

					try
					{
						// The state is read from the response before the null checks below run, so
						// a null link in that chain throws into the catch, which cancels the new
						// alarm and reports code 1.
						demand.setState(response.data().demandAccepted().fragments().results().state().rawValue());
						// The empty branch keeps the demand's current lead time whenever the
						// server sent none.
						if (response.data() == null || response.data().demandAccepted() == null || response.data().demandAccepted().fragments() == null ||
								response.data().demandAccepted().fragments().results() == null || response.data().demandAccepted().fragments().results().alarmTimeBefore() == null)
						{}
						else
						{
							demand.setAlarm(response.data().demandAccepted().fragments().results().alarmTimeBefore());
						}
						DemandEntity.mSqlManager.update(context, demand);
						LogHandler.writeInfoLog("DTAXI_DRIVER", "Demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' accepted.");
						// The listener gets the updated demand itself as the result object.
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".acceptDemand(): " + e.getMessage());
						// pendingIntent is set only when alarm is true, so the check keeps
						// cancelAnAlarm from receiving null.
						if (alarm)
							cancelAnAlarm(context, pendingIntent);
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Transport failures and failed token refreshes both arrive here with code 1.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});
	}

	/**
	 * Method used to finish a demand
	 *
	 * @param demand     Demand to finish
	 * @param context    Activity context
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void finishDemand(final DemandEntity demand, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// On success the trace is queued, the unread-chat mark for the demand is dropped, and the
		// row is saved as FINISHED.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Finishing demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(FinishDemandMutation.builder().demandId(demand.getUUId()).build(), new ApolloCall.Callback<FinishDemandMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<FinishDemandMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							finishDemand(demand, context, callback, callbackId);
						}
					});
				} else
				{
					try
					{
						traceCreate(demand.getUUId(), "Viaje completado", "El chofer ha completado el viaje satisfactoriamente");
						// Removing the mark also rewrites the stored preference set when it was
						// present.
						removeUnreadMessagesForDemand(demand.getUUId());
						demand.setState(DemandState.FINISHED.rawValue());
						DemandEntity.mSqlManager.update(context, demand);
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".finishDemand(): " + e.getMessage());
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with the demand lets the caller tell which demand failed.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});
	}

	/**
	 * Method used to update the driver location on the server
	 *
	 * @param location   Current location
	 * @param context    Activity context
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void updateLocation(final Location location, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// Both coordinates are rounded to 6 decimal places by GeoMath before sending. Only the
		// position is updated; the driver state field is left out of the input.
		Double latitude = GeoMath.formatearDecimales(location.getLatitude(), 6), longitude = GeoMath.formatearDecimales(location.getLongitude(), 6);

		callGraphMutation(DriverUpdateMutation.builder().id(driverAccountInfo.id).resource(DriverUpdateInput.builder().latitude(latitude).longitude(longitude).build()).build(), new ApolloCall.Callback<DriverUpdateMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DriverUpdateMutation.Data> response)
			{
				if (!response.hasErrors())
					callback.onWsSuccess(response, callbackId);
				else
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							updateLocation(location, context, callback, callbackId);
						}
					});
				}
			}

			// Transport failures end here with no call to the listener, so callers of
			// updateLocation only ever hear of success.
			@Override
			public void onFailure(@NotNull ApolloException e)
			{

			}

			// Network errors are likewise dropped without notifying the listener.
			@Override
			public void onNetworkError(@NotNull ApolloNetworkException e)
			{

			}
		});
	}

	/**
	 * Method used to update the driver data
	 *
	 * @param fullname Name
	 * @param phone    Phone
	 * @param context  Activity context
	 * @param callback Callbak for failure or success
	 */
	public void updateUser(final String fullname, final String phone, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// Sends only the name and phone fields of the driver record.
		callGraphMutation(DriverUpdateMutation.builder().id(driverAccountInfo.id).resource(DriverUpdateInput.builder().name(fullname).phone(phone).build()).build(), new ApolloCall.Callback<DriverUpdateMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DriverUpdateMutation.Data> response)
			{
				if (!response.hasErrors())
				{
					// Traced with an empty demand id, which traceCreate treats as no demand.
					traceCreate("", "Actualizar datos", "El chofer ha actualizado sus datos de usuario");
					callback.onWsSuccess(response, callbackId);
				} else
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							updateUser(fullname, phone, context, callback, callbackId);
						}
					});
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Profile update failures use code 500 and null data.
				callback.onWsError(e, 500, null, callbackId);
			}

			@Override
			public void onNetworkError(@NotNull ApolloNetworkException e)
			{
				// Network errors reuse onFailure, so they also reach the listener with code 500.
				onFailure(e);
			}
		});
	}

	/**
	 * Method used to change the driver's password
	 *
	 * @param context         Activity context
	 * @param oldPassword     Current password
	 * @param newPassword     New password
	 * @param confirmPassword Confirmation password
	 * @param callback        Callback for failure or success
	 */
	public void chagePassword(final Context context, final String oldPassword, final String newPassword, final String confirmPassword, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// The server checks the old password and the confirmation; this method sends them
		// unchanged.
		callGraphMutation(ChangePassMutation.builder().oldPassword(oldPassword).password(newPassword).passwordConfirmation(confirmPassword).build(), new ApolloCall.Callback<ChangePassMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<ChangePassMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							chagePassword(context, oldPassword, newPassword, confirmPassword, callback, callbackId);
						}
					});
				} else
				{
					// The in-memory password is replaced so that later getNewToken logins use the
					// new one. Only this object is changed here.
					driverAccountInfo.password = newPassword;
					// Success carries no data; the trace is queued after the listener has run.
					callback.onWsSuccess(null, callbackId);
					traceCreate("", "Cambiar contraseña", "El chofer ha cambiado su contraseña");
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with null data.
				callback.onWsError(e, 1, null, callbackId);
			}
		});
	}

	/**
	 * Accept and start an assigned demand
	 *
	 * @param demand     Demand to accept
	 * @param context    Activity Context
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void acceptAssignedDemand(final DemandEntity demand, final Context context, final boolean alarm, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// Accepts through acceptDemand with no alarm and with isUrgent set. On success it forces
		// the local state to ASSIGNED and upserts the row, and it reports back on the main thread.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Accepting urgent demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");

		ActionsCenter.this.acceptDemand(demand, context, new WebServiceCommunicationListener()
		{
			@Override
			public void onWsError(Exception error, int code, Object object, int taskId)
			{
				// Any acceptance failure is re-labelled with code 3 and the demand, so callers can
				// tell it apart from plain acceptDemand failures.
				callback.onWsError(error, 3, demand, callbackId);
			}

			@Override
			public void onWsSuccess(Object object, int taskId)
			{
				try
				{
					traceCreate(demand.getUUId(), "Comenzar demanda asignada", "El chofer ha aceptado y comenzado una demanda asignada");

					// Overrides the state acceptDemand just saved from the server response, so the
					// row stays ASSIGNED.
					demand.setState(DemandState.ASSIGNED.rawValue());

					// The row is looked up by UUID. When it exists, its local id and any positive
					// lead time are carried over so the update hits the same row and keeps the
					// driver's alarm.
					DemandEntity demandEntity = DemandEntity.mSqlManager.findAsEntity(context, demand.getUUId());
					if (demandEntity == null)
						DemandEntity.mSqlManager.insert(context, demand);
					else
					{
						demand.setId(demandEntity.getId());

						if (demandEntity.getAlarm() > 0)
						{
							demand.setAlarm(demandEntity.getAlarm());
						}
						DemandEntity.mSqlManager.update(context, demand);
					}

					// An Activity context posts through runOnUiThread; any other context posts to
					// the main Looper, so the listener runs on the main thread either way.
					if (context instanceof Activity)
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							public void run()
							{
								callback.onWsSuccess(demand, callbackId);
							}
						});
					} else
					{
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								callback.onWsSuccess(demand, callbackId);
							}
						});
					}

					// Logged right after posting, so this line may run before the listener does.
					LogHandler.writeInfoLog("DTAXI_DRIVER", "Urgent demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' accepted.");
				} catch (
						final Exception e)
				{
					LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".acceptAssignedDemand(): " + e.getMessage());

					// The error is delivered on the UI thread, as the success is.
					if (context instanceof Activity)
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							public void run()
							{
								callback.onWsError(null, 1, demand, callbackId);
							}
						});
					} else
					{
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								callback.onWsError(null, 1, demand, callbackId);
							}
						});
					}
				}
			}
		}, callbackId, false, true);
	}

	/**
	 * Method used to start a demand
	 *
	 * @param demand     Demand to start
	 * @param context    Activity context
	 * @param callback   Callback for failure or success
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void startDemand(final DemandEntity demand, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{

		// The server marks the demand started, then the row is saved as STARTED, inserted if
		// missing and otherwise updated, keeping its id and any positive lead time.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Starting demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(StartDemandMutation.builder().demandId(demand.getUUId()).build(), new ApolloCall.Callback<StartDemandMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<StartDemandMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							// Retries the start once a new token is in place.
							ActionsCenter.this.startDemand(demand, context, callback, callbackId);
						}
					});
				} else
				{
					// The trace is queued before the local save and stays recorded even if that
					// save fails.
					traceCreate(demand.getUUId(), "Comenzar viaje", "El chofer va a buscar al cliente");
					LogHandler.writeInfoLog("DTAXI_DRIVER", "Demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' prepared locally.");
					try
					{
						demand.setState(DemandState.STARTED.rawValue());
						// Same upsert as in acceptAssignedDemand, so starting a demand the table
						// does not hold yet still creates its row.
						DemandEntity demandEntity = DemandEntity.mSqlManager.findAsEntity(context, demand.getUUId());
						if (demandEntity == null)
							DemandEntity.mSqlManager.insert(context, demand);
						else
						{
							demand.setId(demandEntity.getId());

							if (demandEntity.getAlarm() > 0)
							{
								demand.setAlarm(demandEntity.getAlarm());
							}
							DemandEntity.mSqlManager.update(context, demand);
						}
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".startDemand(): " + e.getMessage());
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with the demand.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});
	}

	/**
	 * Method used to mark the client of a demand as picked up
	 *
	 * @param demand     Demand whose client is picked up
	 * @param context    Activity context
	 * @param callback   Callback for failure or success
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void pickupClient(final DemandEntity demand, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// The server records the pickup, then the row is set to IN_COURSE. Only an update is done
		// here, so the row must already exist locally.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Picking up the client for demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(PickUpClientMutation.builder().demandId(demand.getUUId()).build(), new ApolloCall.Callback<PickUpClientMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<PickUpClientMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							pickupClient(demand, context, callback, callbackId);
						}
					});
				} else
				{
					traceCreate(demand.getUUId(), "Recoger cliente", "El chofer ha recogido al cliente para llevarlo a su destino");
					LogHandler.writeInfoLog("DTAXI_DRIVER", "Demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' prepared locally.");
					try
					{
						demand.setState(DemandState.IN_COURSE.rawValue());
						// A failed update is reported as code 1 through the catch below.
						DemandEntity.mSqlManager.update(context, demand);
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".pickupClient(): " + e.getMessage());
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with the demand.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});

	}

	/**
	 * Method used to cancel a pending demand
	 *
	 * @param demand     Demand to cancel
	 * @param cause      Reason for cancellation
	 * @param context    Activity context
	 * @param callback   Callback for failure or success
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void cancelDemand(final DemandEntity demand, final String cause, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// Maps the cause to a cancellation type, asks the server to cancel, then drops the
		// demand's alarm, unread mark and local row.
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Canceling demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		// The text of the cause is sent as the reason as well, next to the mapped type.
		CanceledType type = getCancelTypeByCause(cause);
		callGraphMutation(CancelDemandByDriverMutation.builder().demandId(demand.getUUId()).canceledType(type).reason(cause).build(), new ApolloCall.Callback<CancelDemandByDriverMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<CancelDemandByDriverMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							cancelDemand(demand, cause, context, callback, callbackId);
						}
					});
				} else
				{
					traceCreate(demand.getUUId(), "Cancelar", "El chofer ha cancelado la demanda por: " + cause);
					removeUnreadMessagesForDemand(demand.getUUId());

					// Built with the same target and request code as in createAnAlarm.
					// PendingIntent matching ignores extras, so FLAG_CANCEL_CURRENT cancels any
					// earlier intent for this demand, and cancelAnAlarm then clears the new one.
					Intent myIntent = new Intent(context, AlarmReceiverActivity.class);
					myIntent.putExtra("demandEntity", demand);
					int requestCode = (int) demand.getId();
					PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					cancelAnAlarm(context, pendingIntent);
					try
					{
						// The row is deleted, not marked canceled, so the demand disappears from
						// local lists.
						DemandEntity.mSqlManager.delete(context, demand);
						LogHandler.writeInfoLog("DTAXI_DRIVER", "Demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' canceled.");
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						e.printStackTrace();
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".cancelDemand(): " + e.getMessage());
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with the demand.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});
	}

	/**
	 * Method used to get list of lost objects
	 *
	 * @param callback   Callback for failure or success
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void getLostObjects(@NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// Queries by the logged-in driver's id and hands the raw list from the response to the
		// listener, with no local storage.
		callGraphQuery(LostObjectsDriverQuery.builder().driverId(driverAccountInfo.id).build(), LostObjectsDriverQuery.Data.class, new ApolloCall.Callback<LostObjectsDriverQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<LostObjectsDriverQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							getLostObjects(callback, callbackId);
						}
					});
				else
					callback.onWsSuccess(response.data().demandListLostFound(), callbackId);
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with null data.
				callback.onWsError(e, 1, null, callbackId);
			}
		});
	}

	/**
	 * Method used to get list of chat clients
	 *
	 * @param callback   Callback for failure or success
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void getChatClients(@NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		// The result is the demandsByStatesV2 list of this query, passed to the listener
		// unchanged.
		callGraphQuery(ChatClientListQuery.builder().build(), ChatClientListQuery.Data.class, new ApolloCall.Callback<ChatClientListQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<ChatClientListQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							getChatClients(callback, callbackId);
						}
					});
				else
					callback.onWsSuccess(response.data().demandsByStatesV2(), callbackId);
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with null data.
				callback.onWsError(e, 1, null, callbackId);
			}
		});
	}

	/**
	 * Method used to map a cancellation cause to its cancellation type
	 *
	 * @param cause Reason for cancellation
	 *
	 * @return the cancellation type
	 */
	private CanceledType getCancelTypeByCause(String cause)
	{
		// The cause is compared case-insensitively with the first four entries of the resource
		// array, in order. Matching entry 2, in any case, gives CLIENT_SUSPECT, and text matching
		// none gives OTHERS. The array needs at least four entries or the lookups throw.
		String[] arrayCauses = context.getResources().getStringArray(R.array.cancellation_causes_driver);
		if (arrayCauses[0].equalsIgnoreCase(cause))
			return CanceledType.TECHNICAL_PROBLEMS;
		else if (arrayCauses[1].equalsIgnoreCase(cause))
			return CanceledType.DANGEROUS_ZONE;
		else if (arrayCauses[2].equalsIgnoreCase(cause))
			return CanceledType.CLIENT_SUSPECT;
		else if (arrayCauses[3].equalsIgnoreCase(cause))
			return CanceledType.MISSING_CLIENT;
		else
			return CanceledType.OTHERS;
	}

	/**
	 * Declining changes nothing locally: the server call, a trace and the success callback are the
	 * whole effect.
	 */
	public void declineDemand(final DemandEntity demand, final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		LogHandler.writeInfoLog("DTAXI_DRIVER", "Rechazando demanda '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "'.");
		callGraphMutation(DeclineDemandMutation.builder().id(demand.getUUId()).build(), new ApolloCall.Callback<DeclineDemandMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<DeclineDemandMutation.Data> response)
			{
				if (response.hasErrors())
				{
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							declineDemand(demand, context, callback, callbackId);
						}
					});
				} else
				{
					try
					{
						// The trace describes the declined demand as urgent whatever kind it was.
						traceCreate(demand.getUUId(), "Rechazar", "El chofer ha rechazado una demanda urgente");
						LogHandler.writeInfoLog("DTAXI_DRIVER", "Demand '" + TextEncryption.encryptText(demand.getUUId(), "YOUR_UUID_SECRET") + "' refused.");
						callback.onWsSuccess(demand, callbackId);
					} catch (Exception e)
					{
						e.printStackTrace();
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".cancelDemand(): " + e.getMessage());
						callback.onWsError(null, 1, demand, callbackId);
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Code 1 with the demand.
				callback.onWsError(e, 1, demand, callbackId);
			}
		});
	}

	/**
	 * Method used to get the driver state
	 *
	 * @param callback   Callback for failure or success.
	 * @param callbackId Identifier with witch to handle received data
	 */
	public void checkDriverStatus(final String driverId, @NonNull final WebServiceCommunicationListener callback, int callbackId, final boolean forceActivate)
	{

		final int taskId = callbackId;
		// Asks for the state of the given driver id, which need not be the logged-in driver.
		CheckDriverStatusQuery query = CheckDriverStatusQuery.builder().drverId(driverId).build();

		ApolloCall.Callback<CheckDriverStatusQuery.Data> apolloCallback = new ApolloCall.Callback<CheckDriverStatusQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<CheckDriverStatusQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							checkDriverStatus(driverId, callback, callbackId, forceActivate);
						}
					});
				else
				{
					try
					{
						// The listener gets the driver's state value. A missing driver throws here
						// and is reported as code 502.
						callback.onWsSuccess(response.data().driver().state(), taskId);
					} catch (Exception e)
					{
						LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + ActionsCenter.class.getName() + ".refreshDisponibleDemands(): " + e.getMessage());
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				// Failures use code 502 and null data.
				callback.onWsError(e, 502, null, taskId);
			}
		};

		callGraphQuery(query, CheckDriverStatusQuery.Data.class, apolloCallback);
	}

	/**
	 * Sends an audit trace with the fixed role "APP_CHOFER" and the logged-in user name, and
	 * ignores the server's answer.
	 */
	public void traceCreate(String demandId, String action, String description)
	{
		try
		{
			TraceInput.Builder builder = TraceInput.builder();
			builder.action(action).description(description).rol("APP_CHOFER").username(driverAccountInfo.userName);
			// A null or blank id leaves the demand out, which is why callers pass "" for
			// driver-level events.
			if (demandId != null && !demandId.trim().isEmpty())
				builder.demandId(demandId);
			// A null callback means nothing here reads the result.
			callGraphMutation(TraceCreateMutation.builder().traceInput(builder.build()).build(), null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Upserts one server demand and its client. It returns the stored entity, returns null for a
	 * past-dated demand when includePast is false, and throws when the demand has no client.
	 */
	@Nullable
	private DemandEntity insertDemand(Context context, Results results, String driverUser, boolean includePast) throws Exception
	{
		// The client is stored before the date check, so even a skipped past demand updates its
		// client row.
		ClientEntity client = getClient(results.client(), context);

		// The zone offset for the current moment is added to the stored time. With an offset of
		// -18,000,000 ms, a demand at 15:00 is stored as 10:00 in the same millisecond scale. The
		// past check below uses the unshifted date.
		int offsetMillis = TimeZone.getDefault().getOffset(new Date().getTime());
		Date date = DateConverter.convertFromJS(results.date());

		if (includePast || date.after(new Date()))
		{
			if (client != null)
			{
				DemandEntity entity;

				entity = new DemandEntity(
						context, results.id(), new Date(date.getTime() + offsetMillis).getTime(),
						results.originAddress().latitude(), results.originAddress().longitude(),
						results.destinationAddress().latitude(), results.destinationAddress().longitude(),
						client.getId(), results.annotation(), (results.state() == DemandState.SENDED ? DemandState.PENDING : results.state()).toString(), results.canceledType(), results.originAddress().addressText(),
						results.destinationAddress().addressText(), -1, results.callCenterId() != null ? -1.0 : results.price().doubleValue());

				// An existing row for the same UUID keeps its local id and any positive lead time,
				// so a sync updates the row in place and never clears a driver-set alarm.
				DemandEntity entityPreload = DemandEntity.mSqlManager.findAsEntity(context, entity.getUUId());
				entity.setDriverUser(driverUser);
				if (entityPreload == null)
					entity = DemandEntity.mSqlManager.insert(context, entity);
				else
				{
					if (entityPreload.getAlarm() > 0)
						entity.setAlarm(entityPreload.getAlarm());
					entity.setId(entityPreload.getId());
					DemandEntity.mSqlManager.update(context, entity);
				}
				// Insert returns the stored entity; on update the built entity with the
				// carried-over id is returned.
				return entity;
			} else
				throw new Exception("No puede haber una demanda sin cliente");
		} else
		{
			return null;
		}
	}

	/**
	 * Upserts a client from a GraphQL result: a new row when the id is unknown, otherwise name and
	 * phone are overwritten with the server values. A null item gives null, which insertDemand
	 * turns into an exception.
	 */
	@Nullable
	public static ClientEntity getClient(Results.Client item, Context context) throws Exception
	{
		ClientEntity client;
		if (item != null)
		{
			client = ClientEntity.mSqlManager.findAsEntity(context, item.id());
			if (client == null)
			{
				ClientEntity clientNew = new ClientEntity(context, item.id(), item.fullname(), item.phone(), -1, -1);
				client = ClientEntity.mSqlManager.insert(context, clientNew);
			} else
			{
				client.setFullName(item.fullname());
				client.setPhone(item.phone());
				ClientEntity.mSqlManager.update(context, client);
			}
			return client;
		} else
			return null;
	}

	/**
	 * Same upsert for the REST-style Client type, which uses different accessor names.
	 */
	@Nullable
	public static ClientEntity getClient(Client item, Context context) throws Exception
	{
		ClientEntity client;
		if (item != null)
		{
			client = ClientEntity.mSqlManager.findAsEntity(context, item.get_id());
			if (client == null)
			{
				ClientEntity clientNew = new ClientEntity(context, item.get_id(), item.getFullname(), item.getPhone(), -1, -1);
				client = ClientEntity.mSqlManager.insert(context, clientNew);
			} else
			{
				client.setFullName(item.getFullname());
				client.setPhone(item.getPhone());
				ClientEntity.mSqlManager.update(context, client);
			}
			return client;
		} else
			return null;
	}

	/**
	 * Replaces the local demands in the asked states with a server list inside one database
	 * transaction. A non-empty list upserts each item, then deletes every local demand in those
	 * states whose UUID is not in the list. An empty or null list instead deletes by state: PENDING
	 * and SENDED when PENDING was asked, and also STARTED, IN_COURSE, ACCEPTED and ASSIGNED when
	 * deleteStartedInCourseAssignedAccepted is true. Items of any type other than the three handled
	 * result types are skipped.
	 */
	public void makeInsertDemand(List demandList, boolean includePast, boolean deleteStartedInCourseAssignedAccepted, List<DemandState> states) throws Exception
	{
		// The transaction wraps every item's inserts and the final delete, so a failure that
		// escapes rolls back the whole sync instead of leaving half of it applied.
		DatabaseDriverHandler dbHandler = DatabaseDriverHandler.getTheInstance(context);
		dbHandler.beginTransaction();
		try
		{
			if (!(demandList == null || demandList.isEmpty()))
			{
				int i = 0, size = demandList.size();
				// The capacity is only a starting size; the builder grows to hold the quoted id
				// list.
				StringBuilder stringBuilder = new StringBuilder(demandList.size());
				String[] uuids = new String[demandList.size()];
				while (i < size)
				{
					Object demandObject = demandList.get(i);
					Results demand = null;
					// The three handled types wrap the same Results fragment at different depths;
					// unwrapping them here lets insertDemand take one type.
					if (demandObject instanceof DemandListQuery.DemandsByStatesV2)
						demand = ((DemandListQuery.DemandsByStatesV2) demandObject).fragments().results();
					else if (demandObject instanceof DriverSubscription.DRIVER_SUBSCRIPTION)
						demand = ((DriverSubscription.DRIVER_SUBSCRIPTION) demandObject).demand().fragments().results();
					else if (demandObject instanceof DemandByDriverQuery.DemandsByStatesWithoutDate)
						demand = ((DemandByDriverQuery.DemandsByStatesWithoutDate) demandObject).fragments().results();

					if (demand != null)
						try
						{
							// A past-dated demand skipped by insertDemand returns null without
							// throwing, so its id is still added below and its local row is kept.
							insertDemand(context, demand, driverAccountInfo.userName, includePast);

							// Quotes are doubled so the id stays a single SQL string literal
							String quotedId = String.valueOf(demand.id()).replace("'", "''");
							// Ids a and b produce "('a','b')". The first id opens the parenthesis
							// and later ones add a comma before theirs.
							if (stringBuilder.length() != 0)
								stringBuilder.append(",").append("'").append(quotedId).append("'");
							else
								stringBuilder.append("(").append("'").append(quotedId).append("'");

							uuids[i] = demand.id();
						} catch (Exception e)
						{
							LogHandler.writeWarningLog(this.getClass().getSimpleName(), e.getMessage());
						}
					i++;
				}
				stringBuilder.append(")");
				// Deletes local rows in the asked states whose UUID is not in the list, leaving
				// rows in other states alone.
				DemandEntity.mSqlManager.deleteAllByUuids(context, stringBuilder.toString(), states);
			} else
			{
				// Only getDriverDemands passes true, so an empty driver list wipes every active
				// demand locally.
				if (deleteStartedInCourseAssignedAccepted)
				{
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.STARTED.rawValue());
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.IN_COURSE.rawValue());
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.ACCEPTED.rawValue());
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.ASSIGNED.rawValue());
				}
				// The list loaders ask for PENDING, so an empty answer clears both PENDING and
				// SENDED rows; getDriverDemands does not, and keeps them.
				if (states.contains(DemandState.PENDING))
				{
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.PENDING.rawValue());
					DemandEntity.mSqlManager.deleteAllByState(context, DemandState.SENDED.rawValue());
				}
			}

			// The transaction is marked successful only when no exception escaped above. The
			// finally block ends it on every path, so an exception rolls it back and reaches the
			// caller without leaving the database locked.
			dbHandler.setTransactionSuccessful();
		} finally
		{
			dbHandler.endTransaction();
		}
	}

	/**
	 * Sends one chat message for a demand. The listener gets the created message with taskId -1,
	 * and failures come with code 502.
	 */
	public void sendChatMessage(final String message, final String demandId, final WebServiceCommunicationListener callback)
	{
		callGraphMutation(ChatSendMutation.builder().message(message).demandId(demandId).build(), new ApolloCall.Callback<ChatSendMutation.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<ChatSendMutation.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							// Resends the same message after a token refresh.
							sendChatMessage(message, demandId, callback);
						}
					});
				else
				{
					try
					{
						// A null data object throws here and is turned into a failure with code
						// 502.
						callback.onWsSuccess(response.data().chatCreate(), -1);
					} catch (Exception e)
					{
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				callback.onWsError(e, 502, null, -1);
			}
		});
	}

	/**
	 * Loads the chat history of a demand and hands the list to the listener with taskId -1.
	 */
	public void getMessageList(final String demandId, final WebServiceCommunicationListener callback)
	{
		callGraphQuery(MessageListQuery.builder().demandId(demandId).build(), MessageListQuery.Data.class, new ApolloCall.Callback<MessageListQuery.Data>()
		{
			@Override
			public void onResponse(@NotNull Response<MessageListQuery.Data> response)
			{
				if (response.hasErrors())
					handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
					{
						@Override
						public void onWsError(Exception error, int code, Object object, int taskId)
						{
							ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
							onFailure(exception);
						}

						@Override
						public void onWsSuccess(Object object, int taskId)
						{
							getMessageList(demandId, callback);
						}
					});
				else
				{
					try
					{
						// A null data object throws and is reported with code 502.
						callback.onWsSuccess(response.data().chatList(), -1);
					} catch (Exception e)
					{
						onFailure(new ApolloException(e.getMessage(), e.getCause()));
					}
				}
			}

			@Override
			public void onFailure(@NotNull ApolloException e)
			{
				callback.onWsError(e, 502, null, -1);
			}
		});
	}

	/**
	 * Compares the server message exactly with the invalid_token string resource. On a match it
	 * logs in again, saves the new token and reloads driverAccountInfo so the next call uses it,
	 * then calls onWsSuccess, which in each caller re-runs the original action. Any other message
	 * goes straight to onWsError with code 502.
	 */
	public void handleTokenExpired(final Error error, final WebServiceCommunicationListener webServiceCommunicationListener)
	{
		if (error.message().equals(context.getString(R.string.invalid_token)))
		{
			ActionsCenter.this.getNewToken(new ApolloCall.Callback<LoginQuery.Data>()
			{
				@Override
				public void onResponse(@NotNull Response<LoginQuery.Data> response)
				{
					// A login answer with no errors is taken as success; otherwise the first login
					// error is reported with code 502.
					if (response.errors().size() == 0)
					{
						// The account is saved with the current user name, password and person
						// name plus the new token, and then read back so the in-memory copy
						// matches what was stored.
						AccountHandler.updateAccount(
								context,
								driverAccountInfo.userName,
								driverAccountInfo.password,
								driverAccountInfo.personName,
								response.data().login().token());
						driverAccountInfo = AccountHandler.getAccountInfo(context, driverAccountInfo.userName);
						// taskId is 0 here; the callers' retry listeners ignore it and use their
						// own callbackId.
						webServiceCommunicationListener.onWsSuccess(null, 0);
					} else
						webServiceCommunicationListener.onWsError(new Exception(response.errors().get(0).message()), 502, null, 0);
				}

				@Override
				public void onFailure(@NotNull ApolloException e)
				{
					webServiceCommunicationListener.onWsError(e, 502, null, 0);
				}
			});
		} else
			webServiceCommunicationListener.onWsError(new Exception(error.message()), 502, null, 0);
	}

	/**
	 * Passes the caller's callback straight through, so no token refresh or retry happens on this
	 * path.
	 */
	public void getLastVersionCode(ApolloCall.Callback<LastApkQuery.Data> callback)
	{
		this.callGraphQuery(new LastApkQuery(), LastApkQuery.Data.class, callback);
	}

	/**
	 * Also passes the caller's callback directly, with no token retry.
	 */
	public void getMyLocationAddress(ApolloCall.Callback<LastDriverPositionDetailQuery.Data> callback)
	{
		this.callGraphQuery(LastDriverPositionDetailQuery.builder().build(), LastDriverPositionDetailQuery.Data.class, callback);
	}

	/**
	 * Reads the installed package info and sends its version name to the driver record.
	 */
	public void sendVersionCode(final Context context, @NonNull final WebServiceCommunicationListener callback, final int callbackId)
	{
		try
		{
			// If the package lookup fails, only a stack trace is printed and the listener is not
			// called.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final int versionCode = packageInfo.versionCode;
			final String versionName = packageInfo.versionName;
			callGraphMutation(DriverUpdateMutation.builder().id(driverAccountInfo.id).resource(DriverUpdateInput.builder().version(versionName).build()).build(), new ApolloCall.Callback<DriverUpdateMutation.Data>()
			{
				@Override
				public void onResponse(@NotNull Response<DriverUpdateMutation.Data> response)
				{
					// The raw response is handed on; errors get one token-refresh attempt through
					// handleTokenExpired.
					if (!response.hasErrors())
						callback.onWsSuccess(response, callbackId);
					else
					{
						handleTokenExpired(response.errors().get(0), new WebServiceCommunicationListener()
						{
							@Override
							public void onWsError(Exception error, int code, Object object, int taskId)
							{
								ApolloException exception = new ApolloException(error.getMessage(), error.getCause());
								onFailure(exception);
							}

							@Override
							public void onWsSuccess(Object object, int taskId)
							{
								sendVersionCode(context, callback, callbackId);
							}
						});
					}
				}

				@Override
				public void onFailure(@NotNull ApolloException e)
				{
					// Failures use code 500 and null data.
					callback.onWsError(e, 500, null, callbackId);
				}

				@Override
				public void onNetworkError(@NotNull ApolloNetworkException e)
				{
					onFailure(e);
				}
			});
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Result channel for most actions here. taskId echoes the caller's callbackId, or -1 for chat
	 * calls. Error codes used in this class are 1, 3, 500 and 502, and the demand actions pass the
	 * demand as data.
	 */
	public interface WebServiceCommunicationListener
	{
		void onWsSuccess(Object responseObject, int taskId);

		/**
		 * error may be null, as when a local save fails after a successful server call.
		 */
		void onWsError(Exception error, int errorCode, Object data, int taskId);
	}

	/**
	 * Result channel for setDriverStatus and setAlarmForDemand. setAlarmForDemand calls onResponse
	 * with null and may call onFailure once for each server error.
	 */
	public interface ApolloCallbackActivity

	{
		void onResponse(@NotNull Response response);

		void onFailure(@NotNull ApolloException e);
	}
}
