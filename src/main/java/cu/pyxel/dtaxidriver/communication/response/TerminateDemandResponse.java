/*
 * Maps server error codes for terminating a demand to localized messages.
 */
package cu.pyxel.dtaxidriver.communication.response;

import android.content.Context;

import cu.pyxel.dtaxidriver.R;

public class TerminateDemandResponse {

    public static final class Errors {

        public static final int EMPTY_FIELD          = 1;
        public static final int DEMAND_DOESNT_EXISTS = 2;

        /**
         * Only codes 1 and 2 give text; any other code returns null.
         */
        public static String getProperErrorMessage(Context context, int error) {
            String message =  null;
            switch (error) {
                case EMPTY_FIELD:
                    message = context.getString(R.string.requiredFieldMessage);
                    break;
                case DEMAND_DOESNT_EXISTS:
                    message = context.getString(R.string.demandNotExistOnDatabase);
                    break;
            }
            return message;
        }

    }

}
