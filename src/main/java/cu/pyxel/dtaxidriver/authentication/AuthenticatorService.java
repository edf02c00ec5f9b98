package cu.pyxel.dtaxidriver.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the "dtaxi.cu" account authenticator to the system's account manager.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate () {
		super.onCreate ();
		// Created in onCreate, which runs before any onBind, so onBind always finds it set.
		mAuthenticator = new Authenticator (this);
	}

	@Override
	public IBinder onBind (Intent intent) {
		return mAuthenticator.getIBinder ();
	}
}
