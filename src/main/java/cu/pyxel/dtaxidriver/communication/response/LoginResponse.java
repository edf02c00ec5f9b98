/*
 * Login result with public fields for a deserializer to fill, plus a table turning its error code
 * into a localized message.
 */
package cu.pyxel.dtaxidriver.communication.response;

import android.content.Context;

import cu.pyxel.dtaxidriver.R;

public class LoginResponse {

    /**
     * Result flag; the error field is what getProperErrorMessage turns into text.
     */
    public boolean loggedIn;
    public int     error;
    public String  name;
    public String  applicationToken;

    public static final class Errors {

        public static final int INVALID_CREDENTIALS         = 1;
        public static final int ACCOUNT_SUSPENDED           = 2;
        public static final int USER_ALREADY_LOGGED         = 3;
        public static final int UNREGISTERED_APPLICATION = 4;

        /**
         * Codes 1 to 4 each map to one resource string; any other value, including 0, yields null,
         * so the caller needs its own fallback text.
         */
        public static String getProperErrorMessage(Context context, int error) {
            String message =  null;
            switch (error) {
                case INVALID_CREDENTIALS:
                    message = context.getString(R.string.invalidCredentialsMessage);
                    break;
                case ACCOUNT_SUSPENDED:
                    message = context.getString(R.string.accountSuspendedMessage);
                    break;
                case USER_ALREADY_LOGGED:
                    message = context.getString(R.string.userAlreadyLoggedMessage);
                    break;
                case UNREGISTERED_APPLICATION:
                    message = context.getString(R.string.unregisteredApplicationMessage);
                    break;
            }
            return message;
        }

    }

}
