package cu.pyxel.dtaxidriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, run by hand (see the README), not by the ordinary test run: the stand-in
 * backend and mosquitto start, the manifest's launcher activity is launched, and the host's part
 * is done as on a device (permissions granted as the user would, time passing, the activities and
 * services the app starts and binds). It prints the screen reached and writes
 * target/start-screen.png. With -Duser and -Dpassword it signs in from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private DtaxiDriver app;

    @Test
    public void start() throws Exception {
        // The backend and the broker start before the app, so its first requests find them.
        BackendServer backend = TestEnvironment.startBackend();
        TestEnvironment.startBroker();
        app = TestEnvironment.prepareApp();

        // The launch intent resolves to the manifest's launcher activity.
        Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        String user = System.getProperty("user");
        String password = System.getProperty("password");
        // Signs in only when both properties are set and the login screen was reached; the login
        // screen is reported first.
        if (user != null && password != null && screen.findViewById(R.id.sign_in_button) != null) {
            report(screen);
            ((EditText) screen.findViewById(R.id.user)).setText(user);
            ((EditText) screen.findViewById(R.id.password)).setText(password);
            screen.findViewById(R.id.sign_in_button).performClick();
            // Waits up to 10 settles, 150 s of device time, for the next activity.
            for (int i = 0; i < 10 && shadowOf(app).peekNextStartedActivity() == null; i++)
                settle();
            // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked
            // at.
            screen = follow(shadowOf(app).getNextStartedActivity());
        }
        report(screen);
        backend.stop();
    }

    /**
     * Does the host's part until a screen stays: the activities the app starts are launched,
     * permissions granted as asked, time let pass, and a
     * finished activity gives way to the one below.
     */
    private Activity follow(Intent next) throws Exception {
        while (true) {
            // An intent without a component goes to the system or another app; it is printed and
            // dropped.
            if (next != null && next.getComponent() == null) {
                System.out.println("Asked of the system: " + next.getAction());
                next = null;
            }
            if (next != null) {
                // The activity below is paused and stopped, as a device does when one is covered.
                if (!stack.isEmpty())
                    stack.peek().pause().stop();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The main screen binds the app's services.
                if (type == NavigationActivity.class)
                    TestEnvironment.registerAppServices(app);
                // Launched as a device does: the first frame is laid out before it shows.
                ActivityController<? extends Activity> launched = Robolectric.buildActivity(type, next)
                        .create().start().postCreate(null).resume();
                // Laid out at 480×800 before it is made visible.
                layout(launched.get().getWindow().getDecorView());
                stack.push(launched.visible());
            } else if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                // A finished top is destroyed and the one below comes back through restart, start
                // and resume.
                stack.pop().destroy();
                if (!stack.isEmpty())
                    stack.peek().restart().start().resume();
            }
            if (stack.isEmpty())
                return null;
            Activity top = stack.peek().get();
            // Grants what the top activity asked for; PermissionActivity then finishes and is
            // popped on the next pass.
            TestEnvironment.grantAskedPermissions(top);
            settle();
            next = shadowOf(app).getNextStartedActivity();
            // Stops once nothing new was started and the top activity is not finishing.
            if (next == null && !top.isFinishing())
                return top;
        }
    }

    /** Lets 15 s pass on the device's clock while the app's background work answers. */
    private void settle() throws InterruptedException {
        // 30 × 500 ms gives 15 s of main-looper time. The 30 ms sleeps give background threads
        // about 0.9 s of real time to answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }
    }

    private void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts)
            System.out.println("  " + text);
        // The latest toast of the whole run, not only of this screen.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        layout(root);
        // 480×800, the size layout() uses.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private void collectTexts(View view, List<String> texts) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown())
            return;
        // A TextView's text, or its hint in brackets when the text is empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof TextView && ((TextView) view).getHint() != null)
            texts.add("[" + ((TextView) view).getHint() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
