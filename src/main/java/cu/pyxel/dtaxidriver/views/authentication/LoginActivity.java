/*
 * Shows a username and password sign-in form, checks it, and sends the credentials through
 * ActionsCenter's GraphQL login. On success it stores the account, downloads the profile image
 * when one is given, and moves to the next screen. Control runs onClick → attemptLogin → doLogin,
 * then the callback runs saveAccountAndLeave, which picks finishLogin or finishConfirmCredentials
 * before terminate. The fields mUsername, mPassword, mPersonName, mAppToken and mUserId are shared
 * state, filled from the launch extras, the dropdown, focus changes and the login response, and
 * read when the account is written. When FakeAccountAuthenticatorActivity opens this screen, the
 * result also goes back through the static callback so the account manager receives it.
 */
package cu.pyxel.dtaxidriver.views.authentication;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.apollographql.apollo.exception.ApolloNetworkException;
import com.infideap.atomic.Atom;
import com.infideap.atomic.FutureCallback;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.LoginQuery;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.authentication.DtaxiDriverAccountInfo;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.utils.widgets.CustomEditText;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import cu.pyxel.dtaxidriver.views.ParentOfAllActivity;
import cu.pyxel.dtaxidriver.views.SplashActivity;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A login screen that offers login via username and password.
 */
public class LoginActivity extends ParentOfAllActivity implements View.OnClickListener, CustomEditText.DrawableTouchListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Set by FakeAccountAuthenticatorActivity before it starts this screen, and null when the
     * screen is opened directly; each finishing step checks for null before relaying the result
     * bundle.
     */
    public static FakeAccountAuthenticatorActivity.CallbackForAbstractAuthenticator abstractAuthenticatorListener;

    private ActionsCenter actionsCenter;
    private DtaxiDriver application;
    private String mAppToken;
    /**
     * Read from the launch extras: mCalledFromAuthenticator picks where terminate goes and whether
     * session Variables are filled, mConfirmCredentials forces the confirm path, and
     * mRequestNewAccount is true when no username extra came in.
     */
    private boolean mCalledFromAuthenticator, mConfirmCredentials, mRequestNewAccount;
    /**
     * Credentials and profile data shared by the form listeners, the login callback and the
     * account-writing steps; whatever holds here when finishLogin or finishConfirmCredentials runs
     * is what gets stored.
     */
    private String mPassword, mUsername, mPersonName, mUserId;
    private CustomEditText mPasswordView;
    private View mProgressView;
    private AutoCompleteTextView mUserView;
    private ToastGenerator toastGenerator;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        toastGenerator = ToastGenerator.getInstance(getApplicationContext());
        application = (DtaxiDriver) getApplication();
        // downloadImage writes the profile image under external storage, so without writable
        // storage the screen shows a message and closes before any view is wired.
        if (!FileHandler.isExternalStorageWritable()) {
            toastGenerator.showMessage(getApplicationContext().getString(R.string.no_storage_error_short), 3);
            finish();
        } else {
            mUserView = findViewById(R.id.user);
            mPasswordView = findViewById(R.id.password);
            // Reset here so a launch with no extras counts as a plain login; the extras block
            // below overrides it only when extras are present.
            mCalledFromAuthenticator = false;
            if (getIntent().getExtras() != null) {
                mCalledFromAuthenticator = getIntent().getBooleanExtra("calledFromAuthenticator", false);
                mUsername = getIntent().getStringExtra("username");
                mConfirmCredentials = getIntent().getBooleanExtra("confirmCredentials", false);
            }
            // Example: a launch with a username extra gives false; no extra, or an empty string,
            // gives true, which later makes finishLogin create a new account.
            mRequestNewAccount = TextUtils.isEmpty(mUsername);
            LogHandler.writeInfoLog("DTAXI_DRIVER", "Preparing login view" + (mCalledFromAuthenticator ? " called from accounts " +
                    "device settings" : "") + ".");
            if (!TextUtils.isEmpty(mUsername)) {
                mUserView.setText(mUsername);
                // mPassword is filled here, but attemptLogin replaces it with the password box
                // contents before logging in.
                DtaxiDriverAccountInfo accountInfo = AccountHandler.getAccountInfo(getApplicationContext(), mUsername);
                if(accountInfo != null) mPassword = accountInfo.password;
            }

            DtaxiDriverAccountInfo[] driverAccounts = AccountHandler.getAccounts(getApplicationContext());
            // One slot per stored account at the same index; a null entry leaves its slot null.
            String[] accounts = new String[driverAccounts.length];
            for (int i = 0; i < driverAccounts.length; i++) {
                if(driverAccounts[i]!=null)accounts[i] = driverAccounts[i].userName;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.dropdown_menu, accounts);
            mUserView.setAdapter(adapter);
            mUserView.setOnItemClickListener(this);
            mUserView.setOnFocusChangeListener(this);

            // Touches on the password box's drawable go to onTouch, which reveals the text while
            // pressed.
            mPasswordView.setOnDrawableTouchListener(this);

            View mSignInButton = findViewById(R.id.sign_in_button);
            mSignInButton.setOnClickListener(this);

            mProgressView = findViewById(R.id.login_progress);

            // The developer options area opens showUrlDialog to change the API base URL.
            findViewById(R.id.dev_options_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUrlDialog();
                }
            });

        }
    }

    private void showUrlDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // The input starts with the current base URL as both hint and text, so accepting without
        // edits keeps it.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(20, 0, 20, 0);
        input.setLayoutParams(lp);
        input.setHint(DtaxiDriver.BASE_URL);
        input.setText(DtaxiDriver.BASE_URL);
        alertDialog.setView(input);

        alertDialog.setTitle("URL de la API");
        alertDialog.setMessage("Ejemplo: http://taxi-service.example/api/");

        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mUrl = input.getText().toString();
                        if (!mUrl.isEmpty()) {
                            // Input is accepted only with an http or https prefix and the /api/
                            // ending, as in the example.
                            if ((!mUrl.startsWith("https://") && !mUrl.startsWith("http://")) || (!mUrl.endsWith("/api/") && !mUrl.startsWith("/api/"))) {
                                Toast.makeText(LoginActivity.this, "URL mal formada. Revisala!!", Toast.LENGTH_LONG).show();
                            } else {
                                // Handed to the application object, which owns the API base URL
                                // used by later calls.
                                application.setBaseUrl(mUrl);
                                dialog.dismiss();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, "Debe proporcionar una url", Toast.LENGTH_LONG).show();
                        }
                    }
                });

        alertDialog.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Clears errors from a previous attempt so only the current problems show.
        mUserView.setError(null);
        mPasswordView.setError(null);
        View focusView = null;
        boolean cancel = false;

        mUsername = mUserView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // The password is checked before the username, so the username check runs last and its
        // field gets focus; example: both blank → two errors, focus on the user field.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.required_field));
            focusView = mPasswordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(mUsername)) {
            mUserView.setError(getString(R.string.required_field));
            focusView = mUserView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Reached only when both fields are non-empty; no format or length check is made here.
            doLogin();
        }
    }

    private void doLogin() {
        // Each callback branch below hides this progress view again.
        showProgress(true);
        actionsCenter = ActionsCenter.getTheInstance(application);
        // Apollo delivers these callbacks off the main thread, so each one posts its work with
        // runOnUiThread before touching views.
        ApolloCall.Callback<LoginQuery.Data> loginCallback = new ApolloCall.Callback<LoginQuery.Data>() {
            @Override
            public void onResponse(@NotNull final Response<LoginQuery.Data> response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showProgress(false);
                        // Only the first GraphQL error is shown and logged; any data in the
                        // response is ignored when errors exist.
                        if (response.errors().size() > 0) {
                            toastGenerator.showMessage(response.errors().get(0).message(), 3);
                            LogHandler.writeWarningLog("DTAXI_DRIVER", response.errors().get(0).message());
                        } else {
                            // All four levels must be present; a login with no driver or no driver
                            // id is reported as a user without permission to use the app, and
                            // nothing is stored.
                            if (response.data() != null && response.data().login() != null && response.data().login().driver() != null && response.data().login().driver().id() != null) {
                                LogHandler.writeInfoLog("DTAXI_DRIVER", "LoggedIn successfully.");
                                mAppToken = response.data().login().token();
                                mUserId = response.data().login().driver().id();
                                mPersonName = response.data().login().fullname();
                                // The phone number goes into private preferences named after the
                                // app name; commit writes synchronously before the account steps
                                // run.
                                SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                                SharedPreferences.Editor mEditor = prefs.edit();
                                mEditor.putString(getResources().getString(R.string.phone_pref_key),
                                        response.data().login().driver().phone());
                                mEditor.commit();
                                String profileImage = response.data().login().profileImageId();
                                if (profileImage != null) {
                                    // The account is saved and the screen left from the download
                                    // callback.
                                    downloadImage(profileImage);
                                } else {
                                    // With no profile image id there is nothing to download, so
                                    // the account is saved and the screen left here; the session
                                    // keeps its earlier profile image value.
                                    saveAccountAndLeave(null);
                                }
                            } else {
                                toastGenerator.showMessage("Usuario sin permisos para usar la aplicación", 3);
                            }
                        }

                    }
                });

            }

            private void downloadImage(final String profileImage) {
                try {
                    // The URL is BASE_URL plus rest/profile-image/ plus the id, and the file is
                    // profile.png under the external storage root plus DRIVER_DB_PATH; example: id
                    // abc → BASE_URL + "rest/profile-image/abc".
                    Atom.with(LoginActivity.this).load(DtaxiDriver.BASE_URL.concat("rest/profile-image/")
                            .concat(profileImage)).write(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FileHandler
                            .DRIVER_DB_PATH + "profile.png")).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            // The callback runs whether or not the download failed, because its
                            // exception is not checked.
                            saveAccountAndLeave(profileImage);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            private void saveAccountAndLeave(String profileImage) {
                // A username with no stored account goes through finishLogin, and any other case
                // or a credential check goes through finishConfirmCredentials.
                if (!mConfirmCredentials && AccountHandler.getAccountInfo(getApplicationContext(), mUsername) == null)
                    finishLogin();
                else finishConfirmCredentials(true);
                // Session Variables are filled only for a normal login; from the account settings
                // flow the user name, logged flag and image are left as they were.
                if (!mCalledFromAuthenticator) {
                    Variables vbles = Variables.getTheInstance();
                    vbles.setUserName(mUsername);
                    vbles.setIsUserLogged(true);
                    if (profileImage != null)
                        vbles.setmUserProfileImage(profileImage);
                }
                // Runs after the account result is set, so finishing the activity delivers that
                // result.
                LoginActivity.this.terminate();
            }

            @Override
            public void onFailure(@NotNull final ApolloException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure leaves the form as it is, so the user can retry with the same
                        // input.
                        showProgress(false);
                        toastGenerator.showMessage(e.getMessage(), 3);
                        LogHandler.writeWarningLog("DTAXI_DRIVER", e.getMessage());
                    }
                });

            }

            @Override
            public void onNetworkError(@NotNull ApolloNetworkException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // Network errors show a fixed no-connection message instead of the
                        // exception text.
                        toastGenerator.showMessage("Parece que no tienes conexión", 3);
                    }
                });
            }
        };
        // The fields mUsername and mPassword are the values captured by attemptLogin
        // just before this call.
        actionsCenter.autenticateUser(mUsername, mPassword, loginCallback);
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called from saveAccountAndLeave only when no credential check was asked and no account with
     * mUsername exists.
     */
    private void finishLogin() {
        // A new name typed over one from the launch extras has no account yet, so it is created
        // too.
        if (mRequestNewAccount || AccountHandler.getAccountInfo(getApplicationContext(), mUsername) == null) {
            // Create stores the user id from the response; update does not take it, so an existing
            // account keeps its stored id.
            AccountHandler.createAccount(getApplicationContext(), mUsername, mPassword, mPersonName, mAppToken, mUserId);
        } else {
            AccountHandler.updateAccount(getApplicationContext(), mUsername, mPassword, mPersonName, mAppToken);
        }
        // Read back after the write; if it is still missing, no result is set and no answer is
        // relayed.
        DtaxiDriverAccountInfo accountInfo = AccountHandler.getAccountInfo(getApplicationContext(), mUsername);
        Intent intent = new Intent();
        // The account name and type are returned once the account is stored after the create or
        // update step.
        if (accountInfo != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
            // The account name and fixed account type are the keys the account manager expects
            // from an add-account flow.
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "dtaxi.cu");
            // Relaying first lets FakeAccountAuthenticatorActivity set the authenticator result
            // and finish; setResult then covers a caller that started this screen for a result.
            if (abstractAuthenticatorListener != null) abstractAuthenticatorListener.giveItTheAnswer(intent.getExtras());
            setResult(RESULT_OK, intent);
        }
    }

    private void finishConfirmCredentials(boolean result) {
        // Refreshes the stored password, name and token for mUsername, then answers with
        // KEY_BOOLEAN_RESULT; the caller in saveAccountAndLeave passes true.
        AccountHandler.updateAccount(getApplicationContext(), mUsername, mPassword, mPersonName, mAppToken);
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        if (abstractAuthenticatorListener != null) abstractAuthenticatorListener.giveItTheAnswer(intent.getExtras());
        setResult(RESULT_OK, intent);
    }

    private void terminate() {
        Intent intent;
        // A normal login restarts through SplashActivity; from the authenticator the app opens
        // NavigationActivity directly.
        if(!mCalledFromAuthenticator) {
            intent = new Intent(getApplicationContext(), SplashActivity.class);
            // finish only schedules the close, so starting the next activity afterwards still
            // works from this context.
            finish();
            startActivity(intent);
        }else{
            intent = new Intent(LoginActivity.this, NavigationActivity.class);
            finish();
            startActivity(intent);
        }
        // Releases the ActionsCenter instance that doLogin obtained; terminate is only reached
        // through the login callback, after doLogin has set it.
        actionsCenter.dispose();
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is registered with this listener, so other ids fall through with
        // no action.
        switch (v.getId()) {
            case R.id.sign_in_button:
                attemptLogin();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        mUserView.setError(null);
        // The position is the one in the dropdown's filtered list, so the account is looked up by
        // the picked name; its password goes to the password box, which the login reads.
        DtaxiDriverAccountInfo driverAccount = AccountHandler.getAccountInfo(getApplicationContext(), (String) adapterView.getItemAtPosition(pos));
        // Name, password and person name are copied into the fields; a successful login response
        // later replaces mPersonName.
        mUsername = driverAccount.userName;
        mPassword = driverAccount.password;
        mPersonName = driverAccount.personName;
        mPasswordView.setText(mPassword);
    }

    @Override
    public void onTouch(CustomEditText.DrawableTouchListener.DrawablePosition target, MotionEvent event, CustomEditText view) {
        // A press shows the password as plain text and a release masks it again; other actions,
        // such as a cancel, leave the current type.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case MotionEvent.ACTION_UP:
                // The password variation needs the text class bit as well, so both flags are
                // combined.
                view.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When the username field loses focus, a typed name that matches a stored account loads
        // its saved credentials, the password into the password box; an unknown name keeps the
        // earlier values.
        if(view.getId() == R.id.user && !hasFocus) {
            // The id check means this is the username field, an AutoCompleteTextView and so an
            // EditText.
            String accName = ((EditText)view).getText().toString();
            if(!TextUtils.isEmpty(accName)) {
                DtaxiDriverAccountInfo accountInfo = AccountHandler.getAccountInfo(getApplicationContext(), accName);
                if (accountInfo != null) {
                    mUsername = accountInfo.userName;
                    mPassword = accountInfo.password;
                    mPersonName = accountInfo.personName;
                    mPasswordView.setText(mPassword);
                }
            }
        }
    }
}
