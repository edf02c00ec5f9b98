/*
 * Base for fragments that act on a single demand: it manages a shared loading dialog, a retry
 * dialog, and two reusable dialogs for choosing an alarm interval and a cancellation cause. The
 * accept, pick-up, finish and cancel actions follow one pattern. Each shows progress, arms the
 * retry dialog with a callback that repeats the same abstract hook, then calls that hook once.
 * Nothing here hides progress or shows the retry dialog after a hook, so that is left to
 * subclasses. Each dialog's accept button carries the demand as its tag, and onClick routes button
 * clicks by whichever dialog is showing. Every other click goes to onClickPropagated. onCreate
 * must run first, since it sets application and toastGenerator.
 */
package cu.pyxel.dtaxidriver.views.demand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.data.model.entities.DemandEntity;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.views.ParentOfAllFragment;

import org.jetbrains.annotations.NotNull;

public abstract class ParentOfFragmentsWithDemand extends ParentOfAllFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    
    protected DtaxiDriver application;
    private AlertDialog loadingAlert;
    private Dialog mSetAlarmDialog;
    private Dialog mCancelCauseDialog;
    private android.support.v7.app.AlertDialog retryDialog;
    private ToastGenerator toastGenerator;
    
    /**
     * From Lollipop on, the dialog uses the custom layout; older versions get a plain text
     * message. It cannot be cancelled, so only showProgress(false) closes it. The transparent
     * window background leaves just the layout visible.
     */
    private void createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(R.layout.loading_custom_dialog);
        } else {
            builder.setMessage("Por favor espere...");
        }
        
        builder.setCancelable(false);
        loadingAlert = builder.create();
        loadingAlert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    /**
     * The dialog is created on first use. It only changes when its shown state differs from the
     * request, so repeated calls with the same flag do nothing. Any exception while creating,
     * showing or dismissing it is swallowed.
     */
    public void showProgress(boolean show) {
        try {
            if (loadingAlert == null) {
                createLoadingDialog();
            }
            
            if (show && !loadingAlert.isShowing()) {
                loadingAlert.show();
            } else if (!show && loadingAlert.isShowing()) {
                loadingAlert.dismiss();
            }
            
        } catch (Exception ignore) {
        }
    }
    
    /**
     * Each call replaces the previous retry dialog, so the most recent action is the one retried.
     * Tapping the button dismisses at once and runs callback.retry() 1500 ms later through a
     * Handler on the thread that handled the click.
     */
    public void createRetryDialog(final RetryDialogCallback callback) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());
        
        builder.setMessage("Parece que no tienes conexión, inténtalo mas tarde")
                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.retry();
                            }
                        }, 1500);
                        
                        dialog.dismiss();
                    }
                });
        
        retryDialog = builder.create();
    }
    
    /**
     * Does nothing until createRetryDialog has built a dialog.
     */
    public void showRetryDialog() {
        if (retryDialog != null) {
            retryDialog.show();
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity's application must be a DtaxiDriver; ActionsCenter, ToastGenerator and
        // the string lookups below use it.
        application = (DtaxiDriver) getActivity().getApplication();
    
        toastGenerator = ToastGenerator.getInstance(application);
    }
    
    /**
     * The dialog is built once and reused, and both buttons report to this fragment's onClick. The
     * tag is replaced on every call, so accept always acts on the latest demand.
     */
    public void doSetAlarm(DemandEntity demand) {
        if (mSetAlarmDialog == null) {
            mSetAlarmDialog = new Dialog(getActivity());
            mSetAlarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSetAlarmDialog.setContentView(R.layout.dialog_set_alarm);
            mSetAlarmDialog.findViewById(R.id.action_cancel).setOnClickListener(this);
            mSetAlarmDialog.findViewById(R.id.action_accept).setOnClickListener(this);
        }
        
        
        mSetAlarmDialog.findViewById(R.id.action_accept).setTag(demand);
        
        mSetAlarmDialog.show();
    }
    
    /**
     * Maps the spinner position to an interval value: 1 gives 15, 2 gives 30, 3 gives 60, 4 gives
     * 90 and 5 gives 120. Position 0, or any other, gives 5.
     */
    private void doAcceptSetAlarm(final DemandEntity demand) {
        int setTime;
        
        Spinner alarmInterval = mSetAlarmDialog.findViewById(R.id.alarm_interval);
        
        int selectedItemPosition = alarmInterval.getSelectedItemPosition();
        ActionsCenter actionCenter = ActionsCenter.getTheInstance(application);
        
        switch (selectedItemPosition) {
            case 1:
                setTime = 15;
                break;
            case 2:
                setTime = 30;
                break;
            case 3:
                setTime = 60;
                break;
            case 4:
                setTime = 90;
                break;
            case 5:
                setTime = 120;
                break;
            default:
                setTime = 5;
        }
        
        // The result reaches the subclass through onAcceptedSetAlarm: true on a response and false
        // on an Apollo failure.
        actionCenter.setAlarmForDemand(demand, setTime, getContext().getApplicationContext(), new ActionsCenter.ApolloCallbackActivity() {
            @Override
            public void onResponse(@NotNull Response response) {
                onAcceptedSetAlarm(true, demand);
            }
    
            @Override
            public void onFailure(@NotNull ApolloException e) {
                onAcceptedSetAlarm(false, demand);
            }
        });
        
        // The dialog closes right after the request is issued, without waiting for its result.
        mSetAlarmDialog.dismiss();
    }
    
    protected abstract void onAcceptedSetAlarm(boolean accepted, DemandEntity demand);
    
    public void doCancelDemand(DemandEntity demand) {
        // An assigned demand cannot be cancelled; the driver gets a toast and no dialog opens.
        if (DemandState.ASSIGNED.rawValue().equals(demand.getState())) {
            toastGenerator.showMessage(application.getString(R.string.assigned_demand_cancel_error), 2);
            return;
        }
        
        if (mCancelCauseDialog == null) {
            mCancelCauseDialog = new Dialog(getActivity());
            mCancelCauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mCancelCauseDialog.setContentView(R.layout.dialog_cancel_cause);
            
            // If the layout has no radio group, the other_cause field is not toggled from here.
            RadioGroup causesRadio = mCancelCauseDialog.findViewById(R.id.dialog_cause_wrapper);
    
            if (causesRadio != null) {
                causesRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only these four ids hide the free-text field, and cause_other shows and
                        // focuses it; any other checked id leaves its visibility unchanged.
                        switch (checkedId) {
                            case R.id.cause_p6:
                            case R.id.cause_p7:
                            case R.id.cause_p8:
                            case R.id.cause_p10:
                                mCancelCauseDialog.findViewById(R.id.other_cause).setVisibility(View.GONE);
                                break;
                            case R.id.cause_other:
                                mCancelCauseDialog.findViewById(R.id.other_cause).setVisibility(View.VISIBLE);
                                mCancelCauseDialog.findViewById(R.id.other_cause).requestFocus();
                                break;
                        }
                    }
                });
            }
            mCancelCauseDialog.findViewById(R.id.action_cancel).setOnClickListener(this);
            mCancelCauseDialog.findViewById(R.id.action_accept).setOnClickListener(this);
        }
        
        mCancelCauseDialog.findViewById(R.id.action_accept).setTag(demand);
        // Each demand's state decides whether cause_p8 shows: only started or in-course ones.
        mCancelCauseDialog.findViewById(R.id.cause_p8).setVisibility(
                demand.getState().contentEquals(DemandState.IN_COURSE.rawValue())
                || demand.getState().contentEquals(DemandState.STARTED.rawValue()) ? View.VISIBLE : View.GONE);
        
        mCancelCauseDialog.show();
    }

    /**
     * The cause dialog closes before progress shows. The retry callback keeps the same demand and
     * reason, so a retry resends the identical cancellation.
     */
    private void doAcceptCancelDemand(final DemandEntity demand, final String reason) {
        mCancelCauseDialog.dismiss();
        showProgress(true);
        createRetryDialog(new RetryDialogCallback() {
            @Override
            public void retry() {
                onAcceptedCancelDemand(demand, reason);
            }
        });
        onAcceptedCancelDemand(demand, reason);
    }
    
    protected abstract void onAcceptedCancelDemand(DemandEntity demand, String reason);
    
    /**
     * Follows the same show-progress, arm-retry, call-hook order as the cancel flow.
     */
    public void doAcceptDemand(final DemandEntity demand) {
        showProgress(true);
        createRetryDialog(new RetryDialogCallback() {
            @Override
            public void retry() {
                onAcceptDemand(demand);
            }
        });
        onAcceptDemand(demand);
    }
    
    protected abstract void onAcceptDemand(DemandEntity demand);

    /**
     * Follows the same sequence for picking up the client.
     */
    public void doPickupClient(final DemandEntity demand) {
        showProgress(true);
        createRetryDialog(new RetryDialogCallback() {
            @Override
            public void retry() {
                onPickupClient(demand);
            }
        });
        onPickupClient(demand);
    }
    
    protected abstract void onPickupClient(DemandEntity demand);

    /**
     * Follows the same sequence for finishing the demand.
     */
    public void doFinishDemand(final DemandEntity demand) {
        showProgress(true);
        createRetryDialog(new RetryDialogCallback() {
            @Override
            public void retry() {
                onFinishDemand(demand);
            }
        });
        onFinishDemand(demand);
    }
    
    protected abstract void onFinishDemand(DemandEntity demand);
    
    @Override
    public void onClick(View v) {
        // Both dialogs use the ids action_cancel and action_accept, so the dialog that is showing
        // decides what the click means. The alarm dialog is checked first.
        final int id = v.getId();
        
        /*
         * El dialogo de seleccionar intervalo de alarma.
         */
        if (mSetAlarmDialog != null && mSetAlarmDialog.isShowing()) {
            if (id == R.id.action_cancel) {
                mSetAlarmDialog.dismiss();
            } else if (id == R.id.action_accept) {
                // The demand is the tag that doSetAlarm placed on this button.
                final DemandEntity demand = (DemandEntity) v.getTag();
                
                doAcceptSetAlarm(demand);
            }
/*
 * El dialogo de seleccionar razón de la cancelación.
 */
        } else if (mCancelCauseDialog != null && mCancelCauseDialog.isShowing()) {
            if (id == R.id.action_cancel) {
                mCancelCauseDialog.dismiss();
            } else if (id == R.id.action_accept) {
                boolean canContinue = true;
                
                RadioGroup causesRadio = mCancelCauseDialog.findViewById(R.id.dialog_cause_wrapper);
                
                // The reason starts as the checked button's label. For cause_other, the typed text
                // is appended, so a label "Otro" with text "lluvia" yields "Otro: lluvia". Empty
                // text marks the field as required and keeps the dialog open.
                RadioButton rblabel = mCancelCauseDialog.findViewById(causesRadio.getCheckedRadioButtonId());
                String reason = String.valueOf(rblabel.getText());
                if (R.id.cause_other == causesRadio.getCheckedRadioButtonId()) {
                    EditText reasonOthers = mCancelCauseDialog.findViewById(R.id.other_cause);
                    if (TextUtils.isEmpty(reasonOthers.getText())) {
                        reasonOthers.setError(getString(R.string.required_field));
                        canContinue = false;
                    } else {
                        reason = reason + ": " + reasonOthers.getText();
                    }
                }
                
                if (canContinue) {
                    // The demand is the tag that doCancelDemand placed on the accept button.
                    doAcceptCancelDemand((DemandEntity) v.getTag(), reason);
                }
            }
/*
 * Otros manejadores de clic.
 */
        } else {
            // Clicks outside the two dialogs, or made while neither is showing, go to the
            // subclass.
            onClickPropagated(v);
        }
    }
    
    protected abstract void onClickPropagated(View v);
    
    /**
     * Handles a spinner-based cause list in the cancel dialog. Only the last position shows and
     * focuses the free-text field; with five entries, pos 4 shows it and 0 to 3 hide it. It acts
     * only while that dialog is showing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (mCancelCauseDialog != null && mCancelCauseDialog.isShowing()) {
            Spinner causesSpinner = mCancelCauseDialog.findViewById(R.id.cause_wrapper);
            
            if (pos == (causesSpinner.getCount() - 1)) {
                mCancelCauseDialog.findViewById(R.id.other_cause).setVisibility(View.VISIBLE);
                mCancelCauseDialog.findViewById(R.id.other_cause).requestFocus();
            } else {
                mCancelCauseDialog.findViewById(R.id.other_cause).setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
    
    /**
     * The action that createRetryDialog runs again after the delay.
     */
    public interface RetryDialogCallback {
        public void retry();
    }
}
