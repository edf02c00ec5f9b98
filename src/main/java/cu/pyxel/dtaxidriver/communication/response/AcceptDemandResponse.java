/*
 * Maps server error codes for accepting a demand to localized messages from string resources.
 */
package cu.pyxel.dtaxidriver.communication.response;

import android.content.Context;

import cu.pyxel.dtaxidriver.R;

public class AcceptDemandResponse {

    public static final class Errors {

        public static final int EMPTY_FIELD               = 1;
        public static final int DEMAND_DOESNT_EXISTS      = 2;
        public static final int PRICE_LESS_ZERO           = 3;
        public static final int DEMAND_HAS_A_DRIVER_ASSIGN = 4;

        /**
         * Codes 1 to 4 select a resource, and any other code, such as 0 or 5, returns null, so
         * callers must handle null. These numbers apply only to this response; EMPTY_FIELD is 2 in
         * DemandListResponse.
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
                case PRICE_LESS_ZERO:
                    message = context.getString(R.string.priceLessZero);
                    break;
                case DEMAND_HAS_A_DRIVER_ASSIGN:
                    message = context.getString(R.string.demandWithDriverAssign);
                    break;
            }
            return message;
        }

    }

}
