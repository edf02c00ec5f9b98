/*
 * Validates the change-password form and, once every check passes, submits it through the shared
 * ActionsCenter. A tap on send reads the three fields and checks them in stages. The only state
 * carried between stages is each TextInputLayout's error flag: setError turns it on and
 * setErrorEnabled(false) turns it off, so a stage runs only when no earlier stage left an error.
 * The web service answers through onWsError or onWsSuccess on this activity. A failure shows a
 * toast; a success calls AccountHandler.updateAccount with the user name and new password, then
 * closes the screen. Holding a field's drawable reveals its text until the touch lifts.
 */
package cu.pyxel.dtaxidriver.views;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.widgets.CustomEditText;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener, ActionsCenter.WebServiceCommunicationListener{
    private ActionsCenter actionsCenter;
    /**
     * Values from the last tap on send; password is read again in onWsSuccess, so it must still
     * hold the submitted value when the answer arrives.
     */
    private String oldPassword = null;
    private String password = null;
    private String confirmPassword = null;

    private CustomEditText oldPasswordInput;
    private CustomEditText passwordInput;
    private CustomEditText confirmPasswordInput;

    private TextInputLayout tOldPasswordInput;
    private TextInputLayout tPasswordInput;
    private TextInputLayout tConfirmPasswordInput;

    private ToastGenerator toastGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        DtaxiDriver mApplication = (DtaxiDriver) getApplicationContext();
        actionsCenter = ActionsCenter.getTheInstance(mApplication);

        findViewById(R.id.send).setOnClickListener(this);

        oldPasswordInput = (CustomEditText) findViewById(R.id.old_password);
        passwordInput = (CustomEditText) findViewById(R.id.new_password);
        confirmPasswordInput = (CustomEditText) findViewById(R.id.confirm_password);

        CustomEditText.DrawableTouchListener drawableTouchListener = new CustomEditText.DrawableTouchListener() {
            @Override
            public void onTouch(CustomEditText.DrawableTouchListener.DrawablePosition target, MotionEvent event, CustomEditText editText) {
                // Only a press and a release change the input type: pressing shows plain text, and
                // releasing restores the masked password type.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
            }
        };

        oldPasswordInput.setOnDrawableTouchListener(drawableTouchListener);
        passwordInput.setOnDrawableTouchListener(drawableTouchListener);
        confirmPasswordInput.setOnDrawableTouchListener(drawableTouchListener);

        tOldPasswordInput = (TextInputLayout) findViewById(R.id.t_old_password);
        tPasswordInput = (TextInputLayout) findViewById(R.id.t_password);
        tConfirmPasswordInput = (TextInputLayout) findViewById(R.id.t_confirm_password);

        toastGenerator = ToastGenerator.getInstance(mApplication);

    }

    @Override
    public void onClick(View v) {
        // A null Editable gives a null field value, which the first stage treats the same as an
        // empty one.
        if (oldPasswordInput.getText() != null) {
            oldPassword = oldPasswordInput.getText().toString();
        }else {
            oldPassword = null;
        }
        if (passwordInput.getText() != null) {
            password = passwordInput.getText().toString();
        }else {
            password = null;
        }
        if (confirmPasswordInput.getText() != null) {
            confirmPassword = confirmPasswordInput.getText().toString();
        }else {
            confirmPassword = null;
        }


        // Stage one: each empty field gets the required-field error, and each filled one has its
        // error cleared.
        if (oldPassword == null || oldPassword.isEmpty()) {
            tOldPasswordInput.setError("Campo obligatorio");
        } else {
            tOldPasswordInput.setErrorEnabled(false);
        }

        if (password == null || password.isEmpty()) {
            tPasswordInput.setError("Campo obligatorio");
        } else {
            tPasswordInput.setErrorEnabled(false);
        }

        if (confirmPassword == null || confirmPassword.isEmpty()) {
            tConfirmPasswordInput.setError("Campo obligatorio");
        } else {
            tConfirmPasswordInput.setErrorEnabled(false);
        }

        // Stage two runs only when all three fields are filled, so password is non-null here; a
        // five-character password such as abc12 fails, and a six-character one passes.
        if (!tPasswordInput.isErrorEnabled() && !tConfirmPasswordInput.isErrorEnabled() && !tOldPasswordInput.isErrorEnabled()){
            if (password.length() < 6) {
                tPasswordInput.setError("La nueva contraseña debe ser, como mínimo, de 6 caracteres");
            } else {
                tPasswordInput.setErrorEnabled(false);
            }
        }

        // Stage three runs both comparisons, and the later one can clear tPasswordInput. With old,
        // new and confirmation all secreto1, the first comparison sets errors on old and new, and
        // the second clears new and confirmation. The remaining old-password error is what blocks
        // submission.
        if (!tPasswordInput.isErrorEnabled() && !tConfirmPasswordInput.isErrorEnabled() && !tOldPasswordInput.isErrorEnabled()){
            if (oldPassword.equals(password)) {
                tOldPasswordInput.setError("La nueva contraseña no debe ser igual a la anterior");
                tPasswordInput.setError("La nueva contraseña no debe ser igual a la anterior");
            } else {
                tOldPasswordInput.setErrorEnabled(false);
                tPasswordInput.setErrorEnabled(false);
            }

            if (!confirmPassword.equals(password)) {
                tConfirmPasswordInput.setError("Las nuevas contraseñas deben ser iguales");
                tPasswordInput.setError("Las nuevas contraseñas deben ser iguales");
            } else {
                tConfirmPasswordInput.setErrorEnabled(false);
                tPasswordInput.setErrorEnabled(false);
            }
        }

        // Submits only when none of the three layouts is in error; this activity is passed as the
        // listener that receives the answer.
        if (!tPasswordInput.isErrorEnabled() && !tConfirmPasswordInput.isErrorEnabled() && !tOldPasswordInput.isErrorEnabled()) {
            actionsCenter.chagePassword(ChangePasswordActivity.this, oldPassword , password, confirmPassword, this, 58);
        }
    }

    @Override
    public void onWsError(Exception e, int callerViewId, Object result, int operationId) {
        // Posted through runOnUiThread so the toast is shown on the UI thread, whatever thread
        // delivers the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastGenerator.showMessage("No se pudo cambiar la contraseña, inténtelo mas tarde", 3);
            }
        });
    }

    @Override
    public void onWsSuccess(Object result, int operationId) {
        // A failure to update the stored account is only printed; the success toast and finish
        // still follow.
        try {
            AccountHandler.updateAccount(getApplicationContext(), Variables.getTheInstance().getUserName(), password, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastGenerator.showMessage("Su contraseña ha sido actualizada", 1);
                finish();
            }
        });
    }
}
