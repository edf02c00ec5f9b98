package cu.pyxel.dtaxidriver.views.authentication;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.os.Bundle;

/**
* A fake extension of an AccountAuthenticatorActivity which forwards to the login activity and relays its result.
*/
public class FakeAccountAuthenticatorActivity extends AccountAuthenticatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Extras from the account manager, such as username, confirmCredentials and
        // calledFromAuthenticator, are copied so the login screen sees the same request.
        intent.putExtras(getIntent().getExtras());
        // The callback is a static handoff; this activity stays until the login screen delivers
        // its result through this callback, and finishing then hands it to the account manager.
        LoginActivity.abstractAuthenticatorListener = new CallbackForAbstractAuthenticator();
        startActivity(intent);
    }

    public class CallbackForAbstractAuthenticator {
        public void giveItTheAnswer(Bundle bundle){
            FakeAccountAuthenticatorActivity.this.setAccountAuthenticatorResult(bundle);
            FakeAccountAuthenticatorActivity.this.finish();
        }
    }
}
