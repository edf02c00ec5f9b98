package cu.pyxel.dtaxidriver.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread; the web-service callbacks call it from network threads.
 */
public class ToastGenerator {

    private static ToastGenerator theInstance;
    private final Context mContext;

    private ToastGenerator(Context context) {
        // The application context is kept, so the singleton holds on to no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later ones are ignored.
     */
    public static ToastGenerator getInstance(Context context) {
        if (theInstance == null) {
            theInstance = new ToastGenerator(context);
        }
        return theInstance;
    }

    /**
     * Callers pass either a Toast length or the kind of message (0 to 3); only 0, which is also
     * Toast.LENGTH_SHORT, gives a short toast.
     */
    public void showMessage(final String message, final int type) {
        // Toasts are made on the main looper, which lets network threads call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Types 1 to 3 all give a long toast.
                Toast.makeText(mContext, message, type == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }
}
