/*
 * Shows a full-screen alarm for a stored demand and sends the prepare-demand request for it.
 * onCreate loads the demand whose id arrives in the "id" intent extra, fills the client, departure
 * and date views, starts a looping alarm tone and builds the loading dialog. The request goes out
 * when the accept button is pressed, or when the activity pauses if no click has sent it yet.
 * ActionsCenter reports back through onWsSuccess, which broadcasts the accepted demand id and
 * closes the screen, or through onWsError, which hides the dialog and shows a message.
 */
package cu.pyxel.dtaxidriver.views.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.communication.response.PrepareDemandResponse;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.utils.DateFormatter;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.WakeLocker;
import cu.pyxel.dtaxidriver.views.ParentOfAllActivity;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

public class AlarmReceiverActivity extends ParentOfAllActivity implements View.OnClickListener,
        ActionsCenter.WebServiceCommunicationListener {

    /**
     * Looping alarm player created in playSound and stopped and released in onDestroy; it stays
     * null when no matching demand was found.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Id read from the "id" extra and used to look the demand up in the local database.
     */
    private String mDemandEntityId;

    /**
     * Demand shown on screen and passed to the prepare request; null when no stored demand matches
     * the id, in which case no layout, tone or dialog is set up.
     */
    private DemandEntity mDemandEntity;

    /**
     * Set by doPrepareDemand so that onPause does not send the request a second time after the
     * accept button already did.
     */
    private boolean mDoPrepareCalled = false;

    /**
     * Loading dialog built by createLoadingDialog and shown or hidden by showProgress while the
     * request runs.
     */
    private AlertDialog loadingAlert;
    private ToastGenerator toastGenerator;

    /**
     * Get Uri of Alarm sound.
     * Fall back in the following order:
     * 1. Default Alarm
     * 2. Default Notification
     * 3. Default Ring Tone
     * @return Uri of the Alarm Resource.
     */
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

    /**
     * Builds the non-cancelable dialog used by showProgress: from Lollipop on it inflates the
     * loading layout, on older versions it shows a text message instead, and its window background
     * is made transparent so only that content is visible.
     */
    private void createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setView(R.layout.loading);
        else
            builder.setMessage("Por favor espere...");
        builder.setCancelable(false);
        loadingAlert = builder.create();
        loadingAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Plays the given alert sound in a loop on the alarm stream, unless that stream is muted.
     * @param context The context to play the sound in.
     * @param alert The Uri of the alarm sound.
     */
    private void playSound(Context context, Uri alert){
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With the alarm stream at volume 0 the player gets its data source but is never
            // prepared or started, so no sound plays; otherwise the tone loops until onDestroy.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + AlarmReceiverActivity.class.getName() + ".playSound(): " + e.getMessage());
        }
    }

    /**
     * Marks the request as sent, shows the loading dialog and asks ActionsCenter to start the
     * demand under the prepare-demand operation code, with this activity as the listener that
     * receives onWsSuccess or onWsError.
     */
    public void doPrepareDemand(DemandEntity pTheDemandEntity) {

        mDoPrepareCalled = true;
        showProgress(true);

        ActionsCenter actionsCenter = ActionsCenter.getTheInstance((DtaxiDriver) getApplication());
        actionsCenter.startDemand(pTheDemandEntity, getApplicationContext(), this, getResources().getInteger(R.integer.ws_operation_prepare_demand));
    }

    /**
     * Posts the show or hide to the UI thread because it is also called from the web-service
     * callbacks; it only acts when the dialog's state differs from the one asked for, so repeated
     * calls do nothing. If posting throws, the dialog is dismissed directly and the error printed.
     */
    public void showProgress (final boolean show) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show && !loadingAlert.isShowing()) {
                        loadingAlert.show();
                    } else if (!show && loadingAlert.isShowing()) {
                        try {
                            loadingAlert.dismiss();
                        } catch (Exception e) { }
                    }
                }
            });
        } catch (Exception e) {
            try {
                loadingAlert.dismiss();
            } catch (Exception es) { }
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WakeLocker.acquire(getApplicationContext());

        super.onCreate(savedInstanceState);

        toastGenerator = ToastGenerator.getInstance(getApplication());

        mDemandEntityId = getIntent().getStringExtra("id");
        // A missing or unknown id leaves mDemandEntity null, and then the rest of onCreate is
        // skipped.
        mDemandEntity = DemandEntity.mSqlManager.findAsEntity(getApplicationContext(), mDemandEntityId);

        if (mDemandEntity != null) {
            setContentView(R.layout.activity_alarm);

            // A missing client and a client without a name both show "-".
            if (mDemandEntity.getClient() != null && mDemandEntity.getClient().getFullName() != null)
                ((TextView) findViewById(R.id.name_client)).setText(mDemandEntity.getClient().getFullName());
            else
                ((TextView) findViewById(R.id.name_client)).setText("-");

            if (mDemandEntity.getStartAddress() != null)
                ((TextView) findViewById(R.id.departure)).setText(mDemandEntity.getStartAddress());
            else
                ((TextView) findViewById(R.id.departure)).setText("-");

            // The stored time value is shown as the formatted date and time joined by a single
            // space.
            long date = mDemandEntity.getDate();
            DateFormatter dateFormatter = new DateFormatter(date);
            String finalDate = dateFormatter.formatDate() + " " + dateFormatter.formatTime();
            ((TextView) findViewById(R.id.date)).setText(finalDate);

            findViewById(R.id.accept_demand).setOnClickListener(this);
            // Tone and loading dialog are only set up once the demand has been found and its views
            // filled.
            Uri alarmUri = getAlarmUri();
            playSound(this, alarmUri);

            createLoadingDialog();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();

        // Bypass keyguard, turn the screen on and keep it on.
        window.addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen without pressing accept still sends the prepare request, but only if
        // none was sent yet.
        if (!mDoPrepareCalled)
            doPrepareDemand(mDemandEntity);
    }

    @Override
    protected void onDestroy() {

        // Stop the alarm tone and free the player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each click sends the request again; the flag set inside only stops onPause from
        // repeating it.
        doPrepareDemand(mDemandEntity);
    }

    @Override
    public void onWsError(Exception pEx, int pErrorCode, Object pResult, int pWhatOperation) {

        showProgress(false);

        // Any transport exception yields a toast, a specific one for SSL handshake failures;
        // without an exception, only errors of the prepare-demand operation are turned into the
        // server's error message.
        if (pEx != null) {
            if (pEx instanceof SSLHandshakeException)
                toastGenerator.showMessage(getApplication().getString(R.string.gen_ssl_fail), 3);
            else
                toastGenerator.showMessage(getApplication().getString(R.string.gen_connection_fail), 3);
        } else if (pWhatOperation == getResources().getInteger(R.integer.ws_operation_prepare_demand)) {
            String errorMessage = PrepareDemandResponse.Errors.getProperErrorMessage(getApplicationContext(), pErrorCode);

            // For error code 1 a sentence from the login_autentication_needed string is appended
            // after a period.
            if (pErrorCode == 1)
                errorMessage = errorMessage.concat(". " + getString(R.string.login_autentication_needed));

            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWsSuccess(Object pResult, int pWhatOperation) {
        try {
            // Tells local listeners of "lbr_urgent_demand_accepted" with the demand's UUID,
            // casting the result to DemandEntity; the finally block closes the activity even when
            // the cast or the broadcast throws.
            Intent intent = new Intent("lbr_urgent_demand_accepted");
            intent.putExtra("demandEntityId", ((DemandEntity) pResult).getUUId());
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);

            showProgress(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}
