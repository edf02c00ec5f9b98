/*
 * Keeps a driver connected to an MQTT broker and a GraphQL subscription, and turns incoming demand
 * and chat messages into local database changes, activity launches, notifications or calls to a
 * bound screen. Starting, binding and rebinding all lead to startSubscription, which connects MQTT
 * with the stored token, asks for a fresh token and restarts the GraphQL subscription with it. A
 * successful MQTT connect calls onSuccess, which subscribes to the driver's demand topic and chat
 * topic, and messageArrived dispatches each message by topic and type to a handler. The binder's
 * listener is shared state: when a screen has set it, the handlers show messages in that screen,
 * otherwise they post a system notification. isChatSubsribed stops duplicate subscriptions and is
 * cleared when the client reconnects.
 */
package cu.pyxel.dtaxidriver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloSubscriptionCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;
import com.google.gson.Gson;

import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.apidata.Demand;
import cu.pyxel.dtaxidriver.data.apidata.MqttResponseDemand;
import cu.pyxel.dtaxidriver.data.model.entities.ClientEntity;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.type.Owner;
import cu.pyxel.dtaxidriver.utils.DateConverter;
import cu.pyxel.dtaxidriver.utils.DateFormatter;
import cu.pyxel.dtaxidriver.utils.TextEncryption;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import cu.pyxel.dtaxidriver.views.chat.ChatMessage;
import cu.pyxel.dtaxidriver.views.notifications.AlarmReceiverActivity;
import cu.pyxel.dtaxidriver.views.notifications.UrgentDemandActivity;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;

/**
 * The service is both the MQTT callback for connection and message events and the action listener
 * for the connect call, so onSuccess and onFailure below report only on connect attempts;
 * subscribe and publish calls pass no listener.
 */
public class SubsService extends Service implements MqttCallbackExtended, IMqttActionListener {

    private DtaxiDriver mApplication;
    /**
     * Created once in onCreate and returned by every onBind; its listener is null while no screen
     * has registered, and every handler checks it to choose between an in-app message and a
     * notification.
     */
    private SubsBinder binder;
    /**
     * Created lazily by startMQTT and reused afterwards, so the server URI and client id are fixed
     * when it is first built; later connects only change the options.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Read once in onCreate; id names the MQTT topics and client id, userName is the MQTT user,
     * and applicationToken is replaced in memory when a new token arrives.
     */
    private DtaxiDriverAccountInfo driverAccountInfo;
    /**
     * The running GraphQL subscription; it is cancelled and replaced each time a fresh token
     * arrives, and a null or cancelled call makes onBind restart everything.
     */
    private ApolloSubscriptionCall<DriverSubscription.Data> subscriptionCall;
    private ToastGenerator toastGenerator;
    /**
     * Set to true only after both topic subscriptions were issued without an exception.
     */
    private boolean isChatSubsribed;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new SubsBinder();
        mApplication = (DtaxiDriver) getApplicationContext();

        // The user name must be loaded before the account lookup below, so the shared variables
        // are loaded here when no other component has done it yet.
        Variables variables = Variables.getTheInstance();
        if (!variables.wasVariablesLoaded())
            variables.loadVariables(this);
        driverAccountInfo = AccountHandler.getAccountInfo(this, variables.getUserName());

        toastGenerator = ToastGenerator.getInstance(mApplication);

        isChatSubsribed = false;
    }

    /**
     * Reached because onUnbind returns true; a screen binding again gets the connection restored
     * if it was dropped.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        resumeSubs();
    }

    /**
     * Restarts only when no GraphQL call exists yet, or when the MQTT client is missing or
     * disconnected; with a call present and MQTT connected nothing happens, even if that call was
     * cancelled. Any exception is ignored, so callers learn nothing about failure.
     */
    public void resumeSubs() {
        try {
            if (subscriptionCall == null)
                startSubscription();
            else {
                if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
                    startSubscription();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * MQTT is connected first with the token already stored, without waiting for the token
     * request; the new token only reaches the GraphQL subscription and the stored account, and
     * MQTT uses it on a later connect. A response with errors, a failure or a network error leaves
     * the current state unchanged.
     */
    private void startSubscription() {
        startMQTT(driverAccountInfo.applicationToken);

        ActionsCenter.getTheInstance(mApplication).getNewToken(new ApolloCall.Callback<LoginQuery.Data>() {
            @Override
            public void onResponse(@NotNull Response<LoginQuery.Data> response) {
                if (!response.hasErrors()) {
                    // The account is written before the in-memory copy, so a service created later
                    // reads the refreshed token from the account.
                    AccountHandler.updateAccount(getApplicationContext(), driverAccountInfo.userName, driverAccountInfo.password, driverAccountInfo.personName, response.data().login().token());
                    driverAccountInfo.applicationToken = response.data().login().token();
                    dirtyWorkSubs(response.data().login().token());
                }
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
            }

            @Override
            public void onNetworkError(@NotNull ApolloNetworkException e) {
            }
        });
    }

    /**
     * Cancelling the previous call first keeps one subscription running per service. Data in
     * successful responses is not read here; a response with errors is turned into an
     * ApolloException carrying the first error's message and passed to onFailure.
     */
    private void dirtyWorkSubs(final String token) {
        DriverSubscription subscription = DriverSubscription.builder().build();
        if (subscriptionCall != null)
            subscriptionCall.cancel();
        subscriptionCall = mApplication.getApolloSubscriptionClient(token).subscribe(subscription);
        subscriptionCall.execute(new ApolloSubscriptionCall.Callback<DriverSubscription.Data>() {
            @Override
            public void onResponse(@NotNull Response<DriverSubscription.Data> response) {
                if (response.hasErrors())
                    onFailure(new ApolloException(response.errors().get(0).message()));
            }

            @Override
            public void onFailure(@NotNull ApolloException e) {
                if (e instanceof ApolloNetworkException) {
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onTerminated() {
            }

            @Override
            public void onConnected() {
            }
        });
    }

    private void startMQTT(String theToken) {
        // The MQTT broker runs on the same host as the API
        String mqttAddress = DtaxiDriver.BASE_URL.split("/")[2].split(":")[0];
        String serverUri = "tcp://" + mqttAddress + ":1883";
        // One client id per driver, so that the broker doesn't drop another driver's session
        String clientId = "dtaxi_driver_" + driverAccountInfo.id;

        // Built only on first use; a second call with a different token reuses this client and
        // passes the token through the options only.
        if (mqttAndroidClient == null) {
            mqttAndroidClient = new MqttAndroidClient(this, serverUri, clientId);
        }
        // Set again on each call; it is always this service, so repeating it changes nothing.
        mqttAndroidClient.setCallback(this);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(driverAccountInfo.userName);
        // The application token serves as the MQTT password with the account user name, so a null
        // token throws here, before the try block.
        options.setPassword(theToken.toCharArray());
        options.setConnectionTimeout(60);
        // With automatic reconnect, a dropped connection is restored by the client and reported
        // through connectComplete with reconnect true, not through onSuccess.
        options.setAutomaticReconnect(true);
        try {
            // Connects only when not already connected; the result arrives later in onSuccess or
            // onFailure of this service.
            if (!mqttAndroidClient.isConnected()) mqttAndroidClient.connect(options, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When MQTT is not connected, the full restart runs instead, and a successful connect comes
     * back here through onSuccess.
     */
    public void initDemandsChatSubs() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            subscribeForMe();
        } else {
            startSubscription();
        }
    }

    /**
     * Subscribes to two topics: the bare driver id carries demand events and "chat/" plus the id
     * carries chat messages, both at QoS 2 (exactly once). If the first subscribe succeeds and the
     * second throws, the flag stays false and a later call subscribes to the first topic again.
     */
    public void subscribeForMe() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected() && !isChatSubsribed) {
            int qos = 2;
            try {
                mqttAndroidClient.subscribe(driverAccountInfo.id, qos);
                mqttAndroidClient.subscribe("chat/" + driverAccountInfo.id, qos);
                isChatSubsribed = true;
            } catch (MqttException e) {
                e.printStackTrace();
                isChatSubsribed = false;
            }
        }
    }

    /**
     * Publishes to the recipient's chat topic, "chat/" plus userId, as UTF-8 JSON made by Gson.
     * Nothing is sent when the client is missing, disconnected or text is null, and any exception
     * is ignored.
     */
    public void sendChatMessage(String userId, String demandId, String text) {
        try {
            if (mqttAndroidClient != null)
                if (mqttAndroidClient.isConnected() && text != null) {
                    ChatMessage message = new ChatMessage();
                    message.setDemandId(demandId);
                    message.setMessageOwner(Owner.DRIVER.rawValue());
                    message.setMessage(text);
                    Gson gson = new Gson();
                    String json = gson.toJson(message, ChatMessage.class);

                    MqttMessage pub = new MqttMessage();
                    pub.setPayload(json.getBytes(StandardCharsets.UTF_8));
                    // A retained message is kept by the broker as the topic's last message and
                    // delivered to a client that subscribes later, so a recipient offline at
                    // publish time still receives the newest message, but only that one.
                    pub.setRetained(true);
                    pub.setQos(2);
                    mqttAndroidClient.publish("chat/" + userId, pub);
                }
        } catch (Exception e) {
        }
    }

    /**
     * Called when the connect started in startMQTT succeeds; subscribing here covers the first
     * connection of each client.
     */
    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        try {
            initDemandsChatSubs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; no retry is scheduled here, so another attempt needs a new call such as
     * onStartCommand, onBind or resumeSubs.
     */
    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        try {
            exception.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // With a clean session the broker forgets the subscriptions of the lost connection
        if (reconnect) {
            isChatSubsribed = false;
            subscribeForMe();
        }
    }

    /**
     * Only logs; recovery is left to the automatic reconnect set in startMQTT.
     */
    @Override
    public void connectionLost(Throwable cause) {
        if (cause != null)
            cause.printStackTrace();
    }

    /**
     * Routes by exact topic: the chat topic yields a ChatMessage, the bare driver id yields a
     * demand event, any other topic is ignored. Exceptions from parsing or handlers are caught and
     * printed here, so they do not reach the MQTT client.
     */
    @Override
    public void messageArrived(final String topic, MqttMessage message) {
        if (topic != null)
            try {
                if (topic.equals("chat/" + driverAccountInfo.id)
                        && message != null
                        && message.toString() != null) {
                    Gson gson = new Gson();
                    ChatMessage receivedMessage = gson.fromJson(message.toString(), ChatMessage.class);
                    // With a screen bound, the message goes straight to it; otherwise the demand's
                    // unread count is raised, a notification is posted and the phone vibrates and
                    // plays the notification sound.
                    if (binder != null && binder.listener != null)
                        binder.listener.messageReceived(receivedMessage);
                    else {
                        ActionsCenter.getTheInstance(mApplication).addUnreadMessagesForDemand(receivedMessage.getDemandId());
                        showNotification("Tienes un mensaje sin leer", receivedMessage.getDemandId());
                        makeVibrate(2);
                    }
                } else {
                    if (topic.equals(driverAccountInfo.id)
                            && message != null
                            && message.toString() != null) {
                        Gson gson = new Gson();
                        MqttResponseDemand responseDemand = gson.fromJson(message.toString(), MqttResponseDemand.class);

                        // Types other than the five listed fall through and are ignored; a null
                        // type throws inside the switch and is caught below.
                        if (responseDemand != null)
                            switch (responseDemand.getType()) {
                                case "NEW_DEMAND":
                                    handleNewDemand(responseDemand.getDemand());
                                    break;
                                case "DEMAND_UPDATED":
                                    handleDemandUpdated(responseDemand.getDemand());
                                    break;
                                case "DEMAND_ASSIGNED":
                                    handleDemandAssigned(responseDemand.getDemand());
                                    break;
                                case "DEMAND_CANCELED":
                                    handleDemandCancelled(responseDemand.getDemand());
                                    break;
                                case "DEMAND_LOST_FOUND":
                                    handleLostFound(responseDemand.getDemand());
                                    break;
                            }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The date part is appended only when the demand's date parses; on a parse error it is logged
     * and the notice still ends with a period. A bound screen also receives the client's phone
     * number.
     */
    private void handleLostFound(Demand demand) {
        StringBuilder message = new StringBuilder();
        message.append("El cliente ").append(demand.getClient().getFullname()).append(" ha registrado un objeto perdido");
        try {
            Date date = DateConverter.convertFromJS(demand.getDate());
            message.append(" en el viaje realizado el dia ").append(new DateFormatter(date).formatDate());
        } catch (ParseException e) {
            LogHandler.writeErrorLog("SubsService.handleLostFound()", e.getMessage());
        }
        message.append(".");
        if (binder == null || binder.listener == null)
            showNotification(message.toString(), demand.get_id());
        else
            binder.listener.showLostFoundMessage(message.toString(), demand.getClient().getPhone());
    }

    /**
     * The entity built from the message is used for its date only; the stored row is looked up by
     * demand id, and when none exists the method returns with no notice. Otherwise the stored row
     * is deleted and its alarm cancelled.
     */
    private void handleDemandCancelled(Demand demand) {
        try {
            ClientEntity clientEntity = ActionsCenter.getClient(demand.getClient(), mApplication);

            Date date = DateConverter.convertFromJS(demand.getDate());
            // The default zone's offset at the current moment, not at the demand's date, is added
            // to the converted time. For a zone five hours behind UTC the offset is -18,000,000
            // ms, so the stored time is five hours earlier than the parsed instant; the other
            // handlers shift dates the same way.
            int offset = TimeZone.getDefault().getOffset(new Date().getTime());
            Date localDate = new Date(date.getTime() + offset);

            DemandEntity demandEntity = new DemandEntity(
                    mApplication,
                    demand.get_id(),
                    localDate.getTime(),
                    demand.getOriginAddress().getLatitude(),
                    demand.getOriginAddress().getLongitude(),
                    demand.getDestinationAddress().getLatitude(),
                    demand.getDestinationAddress().getLongitude(),
                    clientEntity.getId(),
                    demand.getAnnotation(),
                    demand.getState(),
                    demand.getCanceledType(),
                    demand.getOriginAddress().getAddressText(),
                    demand.getDestinationAddress().getAddressText(),
                    Double.valueOf(demand.getPrice().doubleValue())
            );

            // The client's name and phone are refreshed from the message only when it carries a
            // client.
            if (demand.getClient() != null) {
                clientEntity.setFullName(demand.getClient().getFullname());
                clientEntity.setPhone(demand.getClient().getPhone());
                ClientEntity.mSqlManager.update(mApplication, clientEntity);
            }

            final DemandEntity demandEntityData = DemandEntity.mSqlManager.findAsEntity(getApplicationContext(), demand.get_id());
            if (demandEntityData == null)
                return;

            // The time comes from the message's date, formatted with a 12-hour clock and an AM/PM
            // marker.
            final String finalMsg = "El viaje planificado para las " + new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(demandEntity.getDate())) + " ha sido cancelado";
            Intent alarmIntent = new Intent(mApplication, AlarmReceiverActivity.class);
            alarmIntent.putExtra("demandEntity", demandEntityData);
            // The stored row id is the request code; Android matches a PendingIntent by request
            // code and target intent, not by extras, so cancelAnAlarm gets an intent that matches
            // one built earlier with the same id and target.
            int idAlarmPI = (int) demandEntityData.getId();
            PendingIntent pendingIntent = PendingIntent.getActivity(mApplication, idAlarmPI, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            DemandEntity.mSqlManager.delete(mApplication, demandEntityData);
            ActionsCenter.getTheInstance(mApplication).cancelAnAlarm(mApplication, pendingIntent);

            // Without a screen a notification is posted; a bound screen other than
            // NavigationActivity gets nothing.
            if (binder == null || binder.listener == null) {
                showNotification(finalMsg, demand.get_id());
            } else {
                try {
                    // The message and the fragment reload go through runOnUiThread, so they run on
                    // the activity's main thread.
                    if (binder.listener instanceof NavigationActivity) {
                        ((NavigationActivity) binder.listener).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                binder.listener.showInformationMessage(finalMsg);
                                ((NavigationActivity) binder.listener).mCurrentFragment.loadData();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + NavigationActivity.class.getName() + ".onMessage(): " + e.getMessage());
        }
    }

    /**
     * Ignored while the application reports an urgent demand in progress. The entity is built with
     * state ACCEPTED whatever the message says, is not saved here, and is handed to
     * UrgentDemandActivity marked as assigned; a null client entity leads to no screen.
     */
    private void handleDemandAssigned(final Demand demand) {
        try {
            if (mApplication.isUrgentDemand())
                return;

            ClientEntity clientEntity = ActionsCenter.getClient(demand.getClient(), mApplication);

            Date date = DateConverter.convertFromJS(demand.getDate());
            int offset = TimeZone.getDefault().getOffset(new Date().getTime());
            Date localDate = new Date(date.getTime() + offset);

            if (clientEntity != null) {
                DemandEntity demandEntity = new DemandEntity(
                        mApplication,
                        demand.get_id(),
                        localDate.getTime(),
                        demand.getOriginAddress().getLatitude(),
                        demand.getOriginAddress().getLongitude(),
                        demand.getDestinationAddress().getLatitude(),
                        demand.getDestinationAddress().getLongitude(),
                        clientEntity.getId(),
                        demand.getAnnotation(),
                        DemandState.ACCEPTED.rawValue(),
                        demand.getCanceledType(),
                        demand.getOriginAddress().getAddressText(),
                        demand.getDestinationAddress().getAddressText(),
                        Double.valueOf(demand.getPrice().doubleValue())
                );
                Intent intent = new Intent(getApplicationContext(), UrgentDemandActivity.class);
                // Needed because an activity is started from a Service context, which has no task
                // of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("demandEntity", demandEntity);
                intent.putExtra("demandAssigned", true);
                startActivity(intent);
            }
        } catch (Exception e) {
            // The demand id is passed through TextEncryption before it is written to the log.
            LogHandler.writeWarningLog("DTAXI_DRIVER", "Server notify the driver with the urgent demand '" + TextEncryption.encryptText(demand.get_id(), "PLACEHOLDER_KEY1") + "' that could not been saved.");
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + NavigationActivity.class.getName() + ".onMessage(): " + e.getMessage());
        }
    }

    /**
     * Merges an update into the stored demand: with no stored row nothing changes. The date is
     * compared first, so a time change wins over a route change; exact double comparison of start
     * or finish coordinates decides the route notice. Other field changes are saved without any
     * notice.
     */
    private void handleDemandUpdated(Demand demand) {
        try {
            ClientEntity clientEntity = ActionsCenter.getClient(demand.getClient(), mApplication);
            Date date = DateConverter.convertFromJS(demand.getDate());
            int offset = TimeZone.getDefault().getOffset(new Date().getTime());
            Date localDate = new Date(date.getTime() + offset);

            if (clientEntity != null) {
                DemandEntity demandEntity = new DemandEntity(
                        mApplication,
                        demand.get_id(),
                        localDate.getTime(),
                        demand.getOriginAddress().getLatitude(),
                        demand.getOriginAddress().getLongitude(),
                        demand.getDestinationAddress().getLatitude(),
                        demand.getDestinationAddress().getLongitude(),
                        clientEntity.getId(),
                        demand.getAnnotation(),
                        demand.getState(),
                        demand.getCanceledType(),
                        demand.getOriginAddress().getAddressText(),
                        demand.getDestinationAddress().getAddressText(),
                        Double.valueOf(demand.getPrice().doubleValue())
                );

                if (demand.getClient() != null) {
                    clientEntity.setFullName(demand.getClient().getFullname());
                    clientEntity.setPhone(demand.getClient().getPhone());
                    ClientEntity.mSqlManager.update(mApplication, clientEntity);
                }
                final DemandEntity demandEntityData = DemandEntity.mSqlManager.findAsEntity(getApplicationContext(), demand.get_id());

                if (demandEntityData == null)
                    return;

                // Copying the stored id and alarm makes the update write the same row and keep its
                // alarm setting.
                demandEntity.setId(demandEntityData.getId());
                demandEntity.setAlarm(demandEntityData.getAlarm());

                String finalMsg = null;
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                if (demandEntityData.getDate() != demandEntity.getDate()) {
                    // Example: a trip stored for 10:00 AM and received for 11:30 AM yields a
                    // notice naming both times, and the row is saved with 11:30 AM.
                    finalMsg = "El viaje planificado para las " + format.format(new Date(demandEntityData.getDate())) + " ha sido cambiado para las " + format.format(new Date(demandEntity.getDate()));
                } else if (demandEntityData.getFinishLatitude() != demandEntity.getFinishLatitude()
                        || demandEntityData.getFinishLongitude() != demandEntity.getFinishLongitude()
                        || demandEntityData.getStartLatitude() != demandEntity.getStartLatitude()
                        || demandEntityData.getStartLongitude() != demandEntity.getStartLongitude())
                    finalMsg = "El viaje planificado para las " + format.format(new Date(demandEntity.getDate())) + " ha cambiado el recorrido";

                DemandEntity.mSqlManager.update(mApplication, demandEntity);
                if (finalMsg != null) {
                    if (binder == null || binder.listener == null)
                        showNotification(finalMsg, demand.get_id());
                    else
                        binder.listener.showInformationMessage(finalMsg);
                }
            }
        } catch (Exception e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + NavigationActivity.class.getName() + ".onMessage(): " + e.getMessage());
        }
    }

    /**
     * A new demand is only shown, not saved, by this method: a state equal to SENDED is replaced
     * with PENDING and other states pass through, then UrgentDemandActivity opens with
     * demandAssigned false. A null client entity means no screen.
     */
    private void handleNewDemand(Demand demand) {
        try {
            ClientEntity clientEntity = ActionsCenter.getClient(demand.getClient(), mApplication);

            Date date = DateConverter.convertFromJS(demand.getDate());
            int offset = TimeZone.getDefault().getOffset(new Date().getTime());
            Date localDate = new Date(date.getTime() + offset);

            if (clientEntity != null) {
                DemandEntity demandEntity = new DemandEntity(
                        mApplication,
                        demand.get_id(),
                        localDate.getTime(),
                        demand.getOriginAddress().getLatitude(),
                        demand.getOriginAddress().getLongitude(),
                        demand.getDestinationAddress().getLatitude(),
                        demand.getDestinationAddress().getLongitude(),
                        clientEntity.getId(),
                        demand.getAnnotation(),
                        (DemandState.SENDED.rawValue().equals(demand.getState()) ? DemandState.PENDING.toString() : demand.getState()),
                        demand.getDriverAnnotation(),
                        demand.getOriginAddress().getAddressText(),
                        demand.getDestinationAddress().getAddressText(),
                        Double.valueOf(demand.getPrice().doubleValue())
                );

                Intent intent = new Intent(this, UrgentDemandActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("demandAssigned", false);
                intent.putExtra("demandEntity", demandEntity);
                startActivity(intent);
            }
        } catch (Exception e) {
            LogHandler.writeWarningLog("DTAXI_DRIVER", "Server notify the driver with the urgent demand '" + TextEncryption.encryptText(demand.get_id(), "PLACEHOLDER_KEY1") + "' that could not been saved.");
        }
    }

    /**
     * Notification id 0 and PendingIntent request code 0 are the same on every call, so a new
     * notice replaces the one shown before, and FLAG_UPDATE_CURRENT puts the newest demandId into
     * the single pending intent. Auto-cancel is off, so tapping does not dismiss it.
     */
    public void showNotification(String message, String demandId) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "asd")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("D' TAXI")
                .setContentText(message)
                .setPriority(4)
                .setAutoCancel(false);
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.putExtra("demandId", demandId);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a notification is shown only in a channel that exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("asd", "D' TAXI", NotificationManager.IMPORTANCE_HIGH));
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Plays the device's default notification sound once, through a Ringtone obtained from the
     * system settings.
     */
    public void playDefaultNotificationSound() {
        Uri notificationURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notificationURI);
        mRingtone.play();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Restarts everything when no GraphQL call exists yet or the current one was cancelled; the
     * same binder is returned every time, and the screen then sets its listener on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (subscriptionCall == null || subscriptionCall.isCanceled())
            startSubscription();
        return binder;
    }

    /**
     * Clearing the listener makes later events fall back to notifications until a screen registers
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (binder != null)
            binder.setBinderListener(null);
        // True, so that a later bind calls onRebind
        return true;
    }

    /**
     * The pattern waits 0 ms, vibrates 250 ms and pauses 500 ms; -1 means play it once without
     * repeating. The sound is played even when the device has no vibrator.
     */
    public void makeVibrate(int vibrationType) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            long[] pattern = {0, 250, 500};
            v.vibrate(pattern, -1);
        }
        playDefaultNotificationSound();
    }

    /**
     * Each start command runs the full restart: a new token request and a new GraphQL
     * subscription, while the MQTT connect is skipped when already connected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSubscription();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The MQTT client is closed before its Android resources are released, and a still-active
     * GraphQL call is cancelled.
     */
    @Override
    public void onDestroy() {
        if (mqttAndroidClient != null) {
            mqttAndroidClient.close();
            mqttAndroidClient.unregisterResources();
        }
        if (subscriptionCall != null && !subscriptionCall.isCanceled())
            subscriptionCall.cancel();
        super.onDestroy();
    }

    /**
     * Lets a bound screen reach this service directly and register itself as the listener that the
     * handlers call.
     */
    public class SubsBinder extends Binder {
        /**
         * Package-private and read directly by the handlers; null means no screen is registered.
         */
        SubsServiceListener listener;

        public SubsService getService() {
            return SubsService.this;
        }

        public void setBinderListener(SubsServiceListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Implemented by the bound screen; each method is called only while an implementation is set
     * on the binder, otherwise the service posts a notification instead.
     */
    public interface SubsServiceListener {
        void messageReceived(ChatMessage message);

        void showInformationMessage(String message);

        void showLostFoundMessage(String message, String phoneNumber);
    }
}
