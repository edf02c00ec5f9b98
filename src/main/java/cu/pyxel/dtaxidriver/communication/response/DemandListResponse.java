/*
 * Maps server error codes for the demand-list request to localized messages.
 */
package cu.pyxel.dtaxidriver.communication.response;

import android.content.Context;

import cu.pyxel.dtaxidriver.R;

public class DemandListResponse {

    public static final class Errors {

        public static final int INVALID_DRIVER_OBJECT_ID = 1;
        public static final int EMPTY_FIELD              = 2;

        /**
         * INVALID_DRIVER_OBJECT_ID reuses the demand-not-in-database text; codes other than 1 and
         * 2 return null.
         */
        public static String getProperErrorMessage(Context context, int error) {
            String message =  null;
            switch (error) {
                case INVALID_DRIVER_OBJECT_ID:
                    message = context.getString(R.string.demandNotExistOnDatabase);
                    break;
                case EMPTY_FIELD:
                    message = context.getString(R.string.requiredFieldMessage);
                    break;
            }
            return message;
        }

    }

}
