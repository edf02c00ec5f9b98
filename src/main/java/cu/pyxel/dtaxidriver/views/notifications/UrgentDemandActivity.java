/*
 * Shows an incoming urgent demand with a 30-second countdown and lets the driver accept or decline
 * it. onCreate reads the demand and a "demandAssigned" flag from the intent, fills the detail
 * buttons and marks the application as having an urgent demand on screen; onStop and onDestroy
 * clear that mark again. For an unassigned demand it plays a looping alarm and starts
 * mTickRunnable, which closes the activity when the count runs out; an assigned demand gets no
 * countdown, no tone and no decline. Button clicks go through ActionsCenter, and onWsSuccess or
 * onWsError then finish the screen or show an error.
 */
package cu.pyxel.dtaxidriver.views.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.WakeLocker;
import cu.pyxel.dtaxidriver.utils.widgets.CircularProgress;
import cu.pyxel.dtaxidriver.utils.widgets.CustomButton;
import cu.pyxel.dtaxidriver.views.ParentOfAllActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.net.ssl.SSLHandshakeException;

public class UrgentDemandActivity extends ParentOfAllActivity implements View.OnClickListener, ActionsCenter.WebServiceCommunicationListener {

    /**
     * Looping alarm player, only created for unassigned demands; stopped and released in
     * onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Demand taken from the "demandEntity" extra and passed to each of the accept, confirm and
     * decline requests.
     */
    private DemandEntity mDemandEntity;

    private CircularProgress mProgressBar;
    private TextView mProgressText;

    /**
     * The ring shows a fraction from 1.0 down to 0, derived from the seconds left out of 30 that
     * mProgressText displays.
     */
    private final float MAX_PROGRESS_VALUE = 1.0f;
    private final float MAX_PROGRESS_TEXT_VALUE = 30.0f;
    /**
     * Current ring fraction and seconds left; both start full and drop once per tick.
     */
    private float mProgressValue = MAX_PROGRESS_VALUE;
    private float mProgressTextValue = MAX_PROGRESS_TEXT_VALUE;

    private ToastGenerator toastGenerator;

    /**
     * Loading dialog shown while an accept or confirm request is pending.
     */
    private AlertDialog loadingAlert;

    /**
     * Application object holding the urgent-demand flag that this activity sets and clears.
     */
    DtaxiDriver mApplication;

    /**
     * Touches the dialog directly, so it must run on the UI thread; the web-service callbacks
     * below wrap it in runOnUiThread. A call that matches the current state does nothing.
     */
    private void showProgress (final boolean show) {
        if (show && !loadingAlert.isShowing()) {
            loadingAlert.show();
        } else if (!show && loadingAlert.isShowing()) {
            loadingAlert.dismiss();
        }
    }

    /**
     * Builds the non-cancelable loading dialog: a layout from Lollipop on, a text message before,
     * over a transparent window background.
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
     * Back is refused with a toast for an assigned demand, which can only be confirmed; for an
     * unassigned one Back closes the screen without sending a decline.
     */
    @Override
    public void onBackPressed() {
        if (!isAssigned)
            super.onBackPressed();
        else
            toastGenerator.showMessage("No puede rechazar este viaje", 3);
    }

    /**
     * Countdown step: while seconds remain it decrements, redraws and reposts itself one second
     * later through the progress bar's handler; at 0 it finishes. Starting from 30, the thirtieth
     * tick shows "0" and the next one, about 31 seconds after onCreate, closes the screen.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressTextValue > 0) {
                updateText();
                updateProgress();
                // Re-run this every second.
                mProgressBar.postDelayed(mTickRunnable, DateUtils.SECOND_IN_MILLIS);
            } else {
                finish();
            }
        }
    };

    /**
     * Drops one second and shows the whole number, so 30.0 becomes "29".
     */
    private void updateText() {
        mProgressTextValue--;
        mProgressText.setText("" + (int) mProgressTextValue);
    }

    /**
     * Must run after updateText, since the fraction is seconds left over 30: 29 gives about 0.967,
     * 15 gives 0.5 and 0 gives an empty ring.
     */
    private void updateProgress() {
        mProgressValue = mProgressTextValue/MAX_PROGRESS_TEXT_VALUE;
        mProgressBar.setProgress(mProgressValue);
    }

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
     * Plays the given alert sound in a loop on the alarm stream, unless that stream is muted.
     * @param context The context to play the sound in.
     * @param alert The Uri of the alarm sound.
     */
    private void playSound(Context context, Uri alert){
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // With the alarm stream at volume 0 the player is never prepared or started, so the
            // demand arrives silently.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            LogHandler.writeErrorLog("DTAXI_DRIVER", "Exception catch in " + UrgentDemandActivity.class.getName() + ".playSound(): " + e.getMessage());
        }
    }


    /**
     * Accepts an unassigned demand by starting it with the accept-pre-assigned operation code; the
     * reply reaches onWsSuccess or onWsError carrying that code.
     */
    public void doAcceptDemand(DemandEntity pTheDemandEntity) {
        showProgress(true);

        ActionsCenter actionsCenter = ActionsCenter.getTheInstance((DtaxiDriver) getApplication());
        actionsCenter.startDemand(pTheDemandEntity, getApplicationContext(), this, getResources().getInteger(R.integer.ws_operation_accept_pre_assigned_demand));
    }

    /**
     * Confirms an assigned demand through acceptAssignedDemand, passing true and the
     * confirm-assigned code; a success with this code falls into the last branch of onWsSuccess
     * and simply finishes.
     */
    public void doAcceptDemandAssigned(DemandEntity pTheDemandEntity) {
        showProgress(true);

        ActionsCenter actionsCenter = ActionsCenter.getTheInstance((DtaxiDriver) getApplication());
        actionsCenter.acceptAssignedDemand(pTheDemandEntity, getApplicationContext(), true, this, getResources().getInteger(R.integer.ws_operation_confirm_assigned_demand));
    }

    /**
     * Declines without showing the loading dialog; a success with the reject code finishes the
     * activity on the UI thread.
     */
    public void doDeclineDemand(DemandEntity pTheDemandEntity) {
        ActionsCenter actionsCenter = ActionsCenter.getTheInstance((DtaxiDriver) getApplication());
        actionsCenter.declineDemand(pTheDemandEntity, getApplicationContext(), this, getResources().getInteger(R.integer.ws_operation_reject_demand));
    }

    /**
     * Taken from the "demandAssigned" extra; it decides the Back behavior, which accept request
     * onClick sends, and whether the countdown and tone run.
     */
    private boolean isAssigned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WakeLocker.acquire(getApplicationContext());
        // Portrait orientation is requested before super.onCreate and before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        mApplication = (DtaxiDriver) getApplication();
        // Marks an urgent demand as on screen; onAttachedToWindow sets it again, and onStop and
        // onDestroy clear it.
        if(!mApplication.isUrgentDemand())
            mApplication.setUrgentDemand(true);

        setContentView(R.layout.activity_urgent_demand);

        toastGenerator = ToastGenerator.getInstance(getApplication());

        mProgressBar = (CircularProgress) findViewById(R.id.progress_bar);
        mProgressText = (TextView) findViewById(R.id.progress_text);

        // Ring and text start full, at 1.0 and "30", before the first tick.
        mProgressBar.setLinearProgress(true);
        mProgressBar.setInstantProgress(mProgressValue);
        mProgressText.setText("" + (int) mProgressTextValue);

        // The demand comes as an object extra rather than from a database lookup, so the views
        // show exactly what the sender passed.
        mDemandEntity = (DemandEntity) this.getIntent().getExtras().get("demandEntity");
        isAssigned = this.getIntent().getBooleanExtra("demandAssigned", false);

        if (mDemandEntity != null) {
            if (mDemandEntity.getClient() != null && mDemandEntity.getClient().getFullName() != null)
                ((CustomButton) findViewById(R.id.client_name)).setText(mDemandEntity.getClient().getFullName());
            else
                ((CustomButton) findViewById(R.id.client_name)).setText("-");

            // A date of 0 or less shows "-". Otherwise a 12-hour time is built: Calendar.HOUR runs
            // 0 to 11, 0 is shown as 12 and single digits get a leading zero, so 13:05 becomes
            // "01:05 PM" and 00:30 becomes "12:30 AM".
            if (mDemandEntity.getDate() > 0) {
                Calendar mCalendar = new GregorianCalendar();
                mCalendar.setTimeInMillis(mDemandEntity.getDate());

                String time = String.format("%s:%s %s",
                        mCalendar.get(Calendar.HOUR) < 1 ? 12 : (mCalendar.get(Calendar.HOUR) < 10 ? "0" + mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR)),
                        mCalendar.get(Calendar.MINUTE) < 10 ? "0" + mCalendar.get(Calendar.MINUTE) : mCalendar.get(Calendar.MINUTE),
                        mCalendar.get(Calendar.AM_PM) < 1 ? "AM": "PM");
                ((CustomButton) findViewById(R.id.time)).setText(time);
            } else
                ((CustomButton) findViewById(R.id.time)).setText("-");

            // The phone text is filled only for a non-empty number, but the button is hidden in
            // every case.
            if (mDemandEntity.getClient() != null && mDemandEntity.getClient().getPhone() != null && !mDemandEntity.getClient().getPhone().isEmpty())
                ((CustomButton) findViewById(R.id.phone)).setText(mDemandEntity.getClient().getPhone());

            ((CustomButton) findViewById(R.id.phone)).setVisibility(View.GONE);

            if (mDemandEntity.getStartAddress() != null)
                ((CustomButton) findViewById(R.id.departure)).setText(mDemandEntity.getStartAddress());
            else
                ((CustomButton) findViewById(R.id.departure)).setText("-");

            if (mDemandEntity.getFinishAddress() != null)
                ((CustomButton) findViewById(R.id.arrival)).setText(mDemandEntity.getFinishAddress());
            else
                ((CustomButton) findViewById(R.id.arrival)).setText("-");

            // Missing or empty annotations hide the observations button instead of showing "-".
            if (mDemandEntity.getAnnotations() != null && !mDemandEntity.getAnnotations().isEmpty())
                ((CustomButton) findViewById(R.id.obs)).setText(mDemandEntity.getAnnotations());
            else
                ((CustomButton) findViewById(R.id.obs)).setVisibility(View.GONE);

        }

        // Both buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.accept_demand).setOnClickListener(this);
        findViewById(R.id.decline_demand).setOnClickListener(this);

        // An assigned demand disables decline and hides the countdown ring and text; no tick is
        // posted on this path.
        if (isAssigned) {
            findViewById(R.id.decline_demand).setEnabled(false);
            mProgressBar.removeCallbacks(mTickRunnable);
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressText.setVisibility(View.INVISIBLE);
        } else {
            Uri alert = getAlarmUri();
            playSound(this, alert);

            // Start the countdown; the activity closes when it runs out.
            mProgressBar.postDelayed(mTickRunnable, DateUtils.SECOND_IN_MILLIS);
        }

        // The dialog is built for both assigned and unassigned demands, after the views are set
        // up.
        createLoadingDialog();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-marks the urgent demand once the window is attached, then lets the screen show over
        // the lock screen.
        if (!mApplication.isUrgentDemand())
            mApplication.setUrgentDemand(true);

        Window window = getWindow();

        // Bypass keyguard, turn the screen on and keep it on.
        window.addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        // Clearing here means the mark is false as soon as this screen is no longer visible.
        if (mApplication.isUrgentDemand())
            mApplication.setUrgentDemand(false);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(mApplication.isUrgentDemand())
            mApplication.setUrgentDemand(false);

        // Removes any pending tick so the countdown cannot call finish or update views after
        // destruction.
        mProgressBar.removeCallbacks(mTickRunnable);

        // Stop the alarm tone and free the player.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Accept sends the confirm request for an assigned demand and the accept request
        // otherwise.
        if (id == R.id.accept_demand) {

            if (isAssigned)
                doAcceptDemandAssigned(mDemandEntity);
            else
                doAcceptDemand(mDemandEntity);

        } else if (id == R.id.decline_demand)
            doDeclineDemand(mDemandEntity);
    }

    @Override
    public void onWsError(Exception pEx, int pErrorCode, Object pResult, int pWhatOperation) {

        // The dialog is hidden through runOnUiThread so this works whichever thread delivers the
        // callback. A transport exception gives a toast; a server error on the accept operation
        // opens an alert whose dismissal closes the screen; errors of other operations, such as a
        // failed decline, leave the screen open.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });

            if (pEx != null) {
                if (pEx instanceof SSLHandshakeException)
                    toastGenerator.showMessage(getApplication().getString(R.string.gen_ssl_fail), 3);
                else
                    toastGenerator.showMessage(getApplication().getString(R.string.gen_connection_fail), 3);
            } else if (pWhatOperation == getResources().getInteger(R.integer.ws_operation_accept_pre_assigned_demand)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInformationAlert(getString(R.string.alt_demand_confirm_error));
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWsSuccess(Object pResult, int pWhatOperation) {
        // Accept success hides the dialog, broadcasts "lbr_urgent_demand_accepted" with the demand
        // and its UUID, and finishes even if the cast or broadcast throws; reject success finishes
        // on the UI thread; any other code, including confirm-assigned, finishes directly.
        if (pWhatOperation == getResources().getInteger(R.integer.ws_operation_accept_pre_assigned_demand)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });

            try {
                Intent intent = new Intent("lbr_urgent_demand_accepted");
                intent.putExtra("demandEntity", (DemandEntity) pResult);
                intent.putExtra("demandEntityId", ((DemandEntity) pResult).getUUId());
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        } else if (pWhatOperation == getResources().getInteger(R.integer.ws_operation_reject_demand)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else
            finish();
    }

    /**
     * Shows an information dialog titled with the app name; dismissing it in any way finishes the
     * activity, so the error message is the last thing the driver sees here.
     */
    public void showInformationAlert(String message) {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        alertDialogBuilder.setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
