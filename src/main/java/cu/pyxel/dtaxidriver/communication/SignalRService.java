/*
 * Android service that opens a SignalR hub connection to the application URL on an io thread and
 * reports connection failures to a listener set through its binder. Both onStartCommand and onBind
 * call startSignalR, which stops any earlier connection before building a new one. Each request
 * carries a USER_NAME header from the Variables singleton. onUnbind clears the listener, and
 * onDestroy stops the connection and disposes the subscription.
 */
package cu.pyxel.dtaxidriver.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class SignalRService extends Service {

    private final static String TAG = "DTAXI_DRIVER";

    /**
     * Binder returned from onBind; a bound client sets its listener here, and onUnbind resets it
     * to null.
     */
    public class LocalBinder extends Binder {

        BinderListener binderListener;

        public void setBinderListener(BinderListener binderListener) {
            this.binderListener = binderListener;
        }

    }

    /**
     * Callback for failure codes from startSignalR; in the shown calls the object argument is
     * always null.
     */
    public interface BinderListener {

        void onMessage(int message, Object objectMessage);

    }

    private final LocalBinder mBinder = new LocalBinder();
    private Disposable mSubscription;
    /**
     * Volatile because startSignalR assigns it on an io thread while stopSignalR reads it on the
     * main thread.
     */
    private volatile HubConnection mHubConnection;
    private HubProxy      mHubProxy;

    private void startSignalR() {
        // Wraps the connect sequence in a Single on Schedulers.io() so the blocking get() below
        // stays off the main thread.
        mSubscription = Single.create(new SingleOnSubscribe<Boolean>() {

            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                LogHandler.writeInfoLog(TAG, "Connecting to hub on server.");
                Platform.loadPlatformComponent(new AndroidPlatformComponent());

                Credentials credentials = new Credentials() {

                    @Override
                    public void prepareRequest(Request request) {
                        // Loads Variables on demand, in case the service runs before they were
                        // loaded elsewhere.
                        Variables variables = Variables.getTheInstance();

                        if (!variables.wasVariablesLoaded())
                            variables.loadVariables(getApplicationContext());

                        request.addHeader("USER_NAME", variables.getUserName());
                    }

                };

                // A new start replaces the previous connection, which is stopped first
                if (mHubConnection != null)
                    mHubConnection.stop();
                mHubConnection = new HubConnection(getString(R.string.applicationUrl), false);
                mHubConnection.setCredentials(credentials);

                // Errors on the live connection after start are only logged; they never reach the
                // binder listener.
                mHubConnection.error(new ErrorCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        onHubConnectionError(throwable);
                    }
                });

                mHubProxy = mHubConnection.createHubProxy("DtaxiDemandManagerHub");
                mHubProxy.on("UrgentDemand", new SubscriptionHandler1<DemandFromJsonElement>() {

                    @Override
                    public void run(final DemandFromJsonElement demandInfo) {
                    }

                }, DemandFromJsonElement.class);

                try {
                    ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());
                    // get() blocks until the transport has started; a failure arrives as
                    // ExecutionException, whose cause picks the code below.
                    mHubConnection.start(transport).get();
                } catch (InterruptedException | ExecutionException e) {
                    LogHandler.writeErrorLog(TAG, "Exception catch in " + SignalRService.class.getName() + ".startSignalR(): " + e.getMessage());
                    if (mBinder.binderListener != null) {
                        // 2 reports an SSL handshake failure, 1 any other connection failure
                        if (e.getCause() instanceof SSLHandshakeException)
                            mBinder.binderListener.onMessage(2, null);
                        else
                            mBinder.binderListener.onMessage(1, null);
                    }
                    // Returns early, which skips the connected log and the true result.
                    emitter.onSuccess(false);
                    return;
                }
                LogHandler.writeInfoLog(TAG, "Connected to hub on server.");
                emitter.onSuccess(true);
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void onHubConnectionError(Throwable throwable) {
        LogHandler.writeErrorLog(TAG, "Exception catch in " + SignalRService.class.getName() + ".onHubConnectionError(): " + throwable.getMessage());
    }

    private void stopSignalR() {
        if (mHubConnection != null)
            mHubConnection.stop();
        if (mSubscription != null && !mSubscription.isDisposed())
            mSubscription.dispose();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service also connects; if a client is bound, this replaces the connection
        // opened by onBind.
        final int superResult = super.onStartCommand(intent, flags, startId);
        startSignalR();
        return superResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Connection failures that happen before the client calls setBinderListener are logged but
        // not sent, because the listener is still null.
        startSignalR();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops later failure codes from reaching a client that has unbound.
        mBinder.setBinderListener(null);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopSignalR();
        super.onDestroy();
    }

}
