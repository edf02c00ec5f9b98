/*
 * Android account authenticator for the dtaxi.cu account type. When an auth token is requested,
 * getAuthToken reads the stored credentials through AccountHandler and sends a login POST with
 * doLogin. It then waits until the asynchronous callback clears mWait; that callback also saves
 * the returned name and application token and sets mLoginSuccess. A successful login returns the
 * fresh application token. Any other outcome returns an intent that opens
 * FakeAccountAuthenticatorActivity with the user name, the same activity addAccount uses for new
 * accounts.
 */
package cu.pyxel.dtaxidriver.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.infideap.atomic.Atom;
import com.infideap.atomic.FutureCallback;

import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.LogHandler;
import cu.pyxel.dtaxidriver.common.Variables;
import cu.pyxel.dtaxidriver.communication.SslOkHttpClient;
import cu.pyxel.dtaxidriver.communication.request.LoginRequest;
import cu.pyxel.dtaxidriver.communication.response.LoginResponse;
import cu.pyxel.dtaxidriver.views.authentication.FakeAccountAuthenticatorActivity;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Headers;

public class Authenticator extends AbstractAccountAuthenticator {
	private final Context mContext;
	/**
	 * Set by the login callback; cleared at the start of each getAuthToken.
	 */
	public boolean mLoginSuccess = false;
	/**
	 * volatile so that getAuthToken's waiting loop sees the callback thread set it to false.
	 */
	private volatile boolean mWait;

	public Authenticator (Context context) {
		super (context);
		mContext = context;
	}

	@Override
	public Bundle editProperties (AccountAuthenticatorResponse r, String s) {
		return null;
	}

	@Override
	public Bundle addAccount (AccountAuthenticatorResponse response, String accountType, String authTokenType,
	                          String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		final Intent intent = new Intent (mContext, FakeAccountAuthenticatorActivity.class);
		// Passes the response object so the activity can deliver its result back to whoever asked
		// to add the account.
		intent.putExtra (AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra ("calledFromAuthenticator", true);
		final Bundle addAccountBundle = new Bundle ();
		addAccountBundle.putParcelable (AccountManager.KEY_INTENT, intent);
		return addAccountBundle;
	}

	@Override
	public Bundle confirmCredentials (AccountAuthenticatorResponse r, Account account,
	                                  Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * synchronized because mWait and mLoginSuccess are shared fields; a second call waits until
	 * the first has finished its login.
	 */
	@Override
	public synchronized Bundle getAuthToken (AccountAuthenticatorResponse response, Account account, String authTokenType,
	                            Bundle options) throws NetworkErrorException {
		Bundle result;
		// Only the dtaxi.cu token type is served; anything else gets an error bundle instead of an
		// intent.
		if (!authTokenType.equals ("dtaxi.cu")) {
			result = new Bundle ();
			result.putString (AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		final AccountManager am = AccountManager.get (mContext);
		final String password = am.getPassword (account);
		if (password != null) {
			// Both flags are reset before the login starts, so a previous call's outcome cannot
			// carry over.
			mWait = true;
			mLoginSuccess = false;
			// If the account info cannot be read, mWait is cleared at once so the loop exits and
			// the sign-in intent is returned.
			DtaxiDriverAccountInfo accountInfo = AccountHandler.getAccountInfo (mContext, account.name);
			if (accountInfo != null)
				doLogin (accountInfo);
			else
				mWait = false;
			// Busy-wait until the asynchronous login callback finishes
			while (mWait) {
			}
			if (mLoginSuccess && accountInfo != null) {
				result = new Bundle ();
				result.putString (AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString (AccountManager.KEY_ACCOUNT_TYPE, "dtaxi.cu");
				// The callback updates this same accountInfo object, so this is the token just
				// returned by the server, not the one read from storage.
				result.putString (AccountManager.KEY_AUTHTOKEN, accountInfo.applicationToken);
				return result;
			}
		}
		// Reached when no password is stored, the account info is missing or the login failed; the
		// user name lets the activity fill in the form.
		final Intent intent = new Intent (mContext, FakeAccountAuthenticatorActivity.class);
		intent.putExtra ("username", account.name);
		intent.putExtra ("calledFromAuthenticator", true);
		intent.putExtra (AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle ();
		bundle.putParcelable (AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	private void doLogin (final DtaxiDriverAccountInfo accountInfo) {
		LogHandler.writeInfoLog ("DTAXI_DRIVER", "Login with user '" + accountInfo.userName + "'.");
		Variables variables = Variables.getTheInstance ();
		// Loads the shared Variables once, because the request headers are built from their
		// application type.
		if (!variables.wasVariablesLoaded ())
			variables.loadVariables (mContext);
		try {
			Atom.setClient (SslOkHttpClient.getSslOkHttpClient (mContext));
			LoginRequest loginRequest = new LoginRequest (accountInfo.userName, accountInfo.password);
			Map<String, String> headerInfo = new HashMap<> (2);
			headerInfo.put ("ApplicationType", variables.getApplicationType ());
			// Joins the application type and user name without a separator; for example, type "A"
			// and user "driver1" give "Adriver1".
			headerInfo.put ("Application", variables.getApplicationType () + accountInfo.userName);
			Atom.with (mContext).load (mContext.getString (R.string.dtaxi_cliser_login_url), "POST")
			    .setHeader (Headers.of (headerInfo))
			    .setJsonPojoBody (loginRequest)
			    .as (LoginResponse.class)
			    .setCallback (new FutureCallback<LoginResponse> () {
				    @Override
				    public void onCompleted (Exception e, LoginResponse result) {
					    if (e != null) {
						    if (e instanceof SSLHandshakeException) {
							    Toast.makeText (mContext, R.string.wrong_certificate, Toast.LENGTH_LONG).show ();
							    LogHandler.writeWarningLog ("DTAXI_DRIVER", "Bad certificate while login.");
						    } else {
							    Toast.makeText (mContext, R.string.communication_problem, Toast.LENGTH_LONG).show ();
							    LogHandler.writeWarningLog ("DTAXI_DRIVER", "Communication problems while login.");
						    }
					    } else {
						    // A non-zero error code means the server rejected the login, so
						    // mLoginSuccess stays false. With error 0 but loggedIn false, nothing
						    // is set and the login also counts as failed.
						    if (result.error != 0) { //Error code Type
							    Toast.makeText (mContext, LoginResponse.Errors.getProperErrorMessage (mContext, result.error), Toast.LENGTH_LONG).show ();
							    LogHandler.writeWarningLog ("DTAXI_DRIVER", "Invalid credentials.");
						    } else if (result.loggedIn) { //Successful login
							    LogHandler.writeInfoLog ("DTAXI_DRIVER", "Logged successfully.");
							    accountInfo.personName = result.name;
							    accountInfo.applicationToken = result.applicationToken;
							    // Stores the new name and application token; the stored token
							    // is left as it is.
							    AccountHandler.updateAccount (mContext, accountInfo.userName, accountInfo.password,
							                                  result.name, result.applicationToken);
							    mLoginSuccess = true;
						    }
					    }
					    // Cleared on every callback path, so getAuthToken stops waiting whatever
					    // the outcome.
					    mWait = false;
				    }
			    });
		} catch (Exception exception) {
			Toast.makeText (mContext, R.string.communication_problem_contact_developer, Toast.LENGTH_LONG).show ();
			// No callback runs if setting up the request throws, so the flag is cleared here
			// instead to release the waiting loop.
			mWait = false;
		}
	}

	@Override
	public String getAuthTokenLabel (String s) {
		return null;
	}

	@Override
	public Bundle updateCredentials (AccountAuthenticatorResponse r, Account account, String s,
	                                 Bundle bundle) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures (AccountAuthenticatorResponse r, Account account, String[] strings)
			throws NetworkErrorException {
		Bundle result = new Bundle ();
		// Always reports that the account lacks the requested features.
		result.putBoolean (AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
