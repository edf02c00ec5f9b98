/*
 * Launch screen that checks runtime permissions, prepares the app in the background, then moves on
 * to login or the main navigation screen. Each resume re-checks permissions and hands any denied
 * ones to PermissionActivity. Preparation runs once, on an io thread: it loads Variables, checks
 * that external storage is writable, and opens the driver database for a logged-in user. On
 * success, the main thread picks LoginActivity or NavigationActivity and starts it after a delay.
 * On failure, it shows a toast and finishes.
 */
package cu.pyxel.dtaxidriver.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cu.pyxel.dtaxidriver.R;

import cu.pyxel.dtaxidriver.authentication.AccountHandler;
import cu.pyxel.dtaxidriver.common.FileHandler;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.data.model.DatabaseDriverHandler;
import cu.pyxel.dtaxidriver.utils.ToastGenerator;
import cu.pyxel.dtaxidriver.views.authentication.LoginActivity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stays null until prepareApplication subscribes; the non-null value stops onResume from
     * starting a second preparation.
     */
    private Disposable mSubscription;

    private ToastGenerator toastGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        toastGenerator = ToastGenerator.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume. After the permission screen returns, the check is repeated,
        // and preparation starts only once nothing is denied, and only once per splash.
        if (mSubscription == null && checkForPermissions()) {
            prepareApplication();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops the result from being delivered, so callNextActivity or the error toast
        // cannot run after the activity is destroyed.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
    }

    private void callNextActivity() {
        Intent intent = null;
        Variables variables = Variables.getTheInstance();

        // TextUtils.isEmpty is true for both null and "". Only a non-empty user name, a logged
        // flag and an existing account together lead to NavigationActivity.
        if (TextUtils.isEmpty(variables.getUserName()) || !variables.isUserLogged()) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        } else if (AccountHandler.getAccountInfo(getApplicationContext(), variables.getUserName()) == null) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), NavigationActivity.class);
        }

        // A final copy so the anonymous Runnable can capture it.
        final Intent targetIntent = intent;
        Handler handler = new Handler(Looper.getMainLooper());
        // Waits 6000 ms on the main looper, then finishes the splash and starts the chosen screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(targetIntent);
            }
        }, 6000);
    }

    private boolean checkForPermissions() {
        // Any denied permission sends the user to PermissionActivity and returns false. The work
        // waits until the splash resumes and the re-check finds nothing denied.
        ArrayList<String> deniedPermissions = PermissionActivity.checkPermissions(getApplicationContext());

        if (deniedPermissions.size() > 0) {
            PermissionActivity.startRequest(getApplicationContext(), deniedPermissions);
            return false;
        }

        return true;
    }

    private void prepareApplication() {
        mSubscription = Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                Variables variables = Variables.getTheInstance();
                boolean canContinue = true;

                // Variables are loaded only if they have not been loaded already in this process.
                if (!variables.wasVariablesLoaded()) {
                    variables.loadVariables(getApplicationContext());
                }

                // Unwritable external storage ends preparation with the storage_error message,
                // which leads to a toast and finish.
                if (!FileHandler.isExternalStorageWritable()) {
                    emitter.onError(new Exception(getString(R.string.storage_error)));
                } else {
                    LogHandler.writeInfoLog("DTAXI_DRIVER", "Initiating app.");

                    // Same three checks that callNextActivity uses to choose NavigationActivity.
                    // Without a logged-in account the database is not opened and canContinue stays
                    // true.
                    if (!TextUtils.isEmpty(variables.getUserName()) && variables.isUserLogged() &&
                            AccountHandler.getAccountInfo(getApplicationContext(), variables.getUserName()) != null) {

                        DatabaseDriverHandler driverDBHandler = DatabaseDriverHandler.getTheInstance(getApplicationContext(), true);

                        canContinue = driverDBHandler.open();
                    }

                    if (!canContinue) {
                        emitter.onError(new Exception(getString(R.string.storage_error)));
                    } else {
                        emitter.onSuccess(true);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean value) {
                        // Runs on the main thread because of observeOn.
                        callNextActivity();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows the exception's message, which here is the storage_error string
                        // for both failure paths.
                        toastGenerator.showMessage(e.getMessage(), 3);
                        finish(); // Don't allow app to run if some basic stuff fails.
                    }
                });
    }
}
