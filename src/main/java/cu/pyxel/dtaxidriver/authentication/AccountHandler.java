/*
 * Stores driver accounts in the Android AccountManager under the account type dtaxi.cu and reads
 * them back as DtaxiDriverAccountInfo objects. Apart from the password, every value is kept as
 * string user data, with the token expiry and creation time turned into decimal strings.
 * createAccount and getAccounts both build their results through getAccountInfo, so what they
 * return is what was actually stored. updateAccount writes only the values it is given.
 */
package cu.pyxel.dtaxidriver.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import cu.pyxel.dtaxidriver.common.LogHandler;

import java.util.Calendar;

public class AccountHandler {

	public static DtaxiDriverAccountInfo createAccount (Context context, String userName, String password, String personName,
	                                                    String appToken, String id) {
		// Moves id to the front for the full overload and passes null and -1 to mean no token
		// data.
		return createAccount (context, id, userName, password, personName, appToken, null, null, -1,
		                      null);

	}

	public static DtaxiDriverAccountInfo createAccount (Context context, String id, String userName, String password,
	                                                    String personName, String appToken, String token,
	                                                    String tokenType, int tokenExpiresIn,
	                                                    Calendar tokenCreationDate) {
		// An account is identified by the user name plus the fixed type. Every method rebuilds it
		// the same way, so all of them address the same stored account.
		final Account account = new Account (userName, "dtaxi.cu");
		final AccountManager mAccountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
		Bundle userData = new Bundle ();
		userData.putString ("id", id);
		userData.putString ("personName", personName);
		userData.putString ("appToken", appToken);
		userData.putString ("token", token);
		userData.putString ("tokenType", tokenType);
		// -1 marks an absent expiry and is stored as null rather than "-1"; for example 3600 is
		// stored as "3600".
		userData.putString ("tokenExpiresIn", tokenExpiresIn != -1 ? Integer.toString (tokenExpiresIn) : null);
		// Stored as epoch milliseconds so getAccountInfo can restore it with setTimeInMillis.
		userData.putString ("tokenCreationDate", tokenCreationDate != null ? Long.toString (tokenCreationDate.getTimeInMillis ()) : null);
		// If addAccountExplicitly reports failure, null is returned instead of account info.
		if (mAccountManager.addAccountExplicitly (account, password, userData)) {
			LogHandler.writeInfoLog ("DTAXI_DRIVER", "Account created successfully.");
			return getAccountInfo (context, userName);
		} else {
			LogHandler.writeErrorLog ("DTAXI_DRIVER", "Account could not been added in " +
			                                          AccountHandler.class.getSimpleName () + ".createAccount()");
			return null;
		}
	}

	public static void updateAccount (Context context, String userName, String password, String personName,
	                                  String appToken) {
		// No token data is passed, so the stored token is left as it is.
		updateAccount (context, userName, password, personName, appToken, null, null, -1, null);
	}

	public static void updateAccount (Context context, String userName, String password, String personName,
	                                  String appToken, String token, String tokenType, int tokenExpiresIn,
	                                  Calendar tokenCreationDate) {
		final Account account = new Account (userName, "dtaxi.cu");
		final AccountManager mAccountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
		// The password is always written. Every other value is written only when given (non-null,
		// or not -1 for the expiry), so stored values survive. The id is never changed here.
		mAccountManager.setPassword (account, password);
		if (personName != null)
			mAccountManager.setUserData (account, "personName", personName);
		if (appToken != null)
			mAccountManager.setUserData (account, "appToken", appToken);
		if (token != null)
			mAccountManager.setUserData (account, "token", token);
		if (tokenType != null)
			mAccountManager.setUserData (account, "tokenType", tokenType);
		if (tokenExpiresIn != -1)
			mAccountManager.setUserData (account, "tokenExpiresIn", Integer.toString (tokenExpiresIn));
		if (tokenCreationDate != null)
			mAccountManager.setUserData (account, "tokenCreationDate", Long.toString (tokenCreationDate.getTimeInMillis ()));
		LogHandler.writeInfoLog ("DTAXI_DRIVER", "Account for the user '" + userName + "' updated successfully.");
	}

	public static DtaxiDriverAccountInfo[] getAccounts (Context context) {
		final Account[] accounts;
		final AccountManager mAccountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
		accounts = mAccountManager.getAccountsByType ("dtaxi.cu");
		// One entry per account of this type, in the order AccountManager returns them; an entry
		// is null when that account has no stored password.
		DtaxiDriverAccountInfo[] accountInfo = new DtaxiDriverAccountInfo[ accounts.length ];
		for (int i = 0; i < accounts.length; i++) {
			accountInfo[ i ] = getAccountInfo (context, accounts[ i ].name);
		}
		return accountInfo;
	}

	public static DtaxiDriverAccountInfo getAccountInfo (Context context, String userName) {
		final AccountManager mAccountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
		Account account = new Account (userName, "dtaxi.cu");
		DtaxiDriverAccountInfo info = new DtaxiDriverAccountInfo ();
		info.userName = account.name;
		info.password = mAccountManager.getPassword(account);
		// A missing password counts as no usable account, so the method returns null.
		if (info.password != null) {
			info.personName = mAccountManager.getUserData (account, "personName");
			info.applicationToken = mAccountManager.getUserData (account, "appToken");
			String id = mAccountManager.getUserData (account, "id");
			if (id != null)
				info.id = id;
			String token = mAccountManager.getUserData (account, "token");
			String tExpiresIn = mAccountManager.getUserData (account, "tokenExpiresIn");
			String tCreationDate_ms = mAccountManager.getUserData (account, "tokenCreationDate");
			// A Token is built only when the value, expiry and creation time are all stored; the
			// token type may still be null. Otherwise info.token stays null.
			if (token != null && tExpiresIn != null && tCreationDate_ms != null) {
				info.token = new Token ();
				info.token.tokenValue = token;
				info.token.tokenType = mAccountManager.getUserData (account, "tokenType");
				// Reverses the string forms written on save: "3600" becomes 3600, and the
				// millisecond string becomes a Calendar.
				info.token.tokenExpiresIn = Integer.parseInt (tExpiresIn);
				info.token.tokenCreationDate = Calendar.getInstance ();
				info.token.tokenCreationDate.setTimeInMillis (Long.parseLong (tCreationDate_ms));
			}
			return info;
		} else
			return null;
	}

}
