package cu.pyxel.dtaxidriver.views.demand;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.TestEnvironment;
import cu.pyxel.dtaxidriver.views.NavigationActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen opened on the inbox, with the app's services bound as the system binds them,
 * and what the driver's finger finds on it: the tabs, their rows and the dialogs shown.
 */
public final class InboxScreen {

    /**
     * Tab indexes, also used to index STATES, so both must keep the same order.
     */
    public static final int PENDING = 0, ACCEPTED = 1, FINISHED = 2;
    /**
     * The demandState argument each page is created with.
     */
    private static final String[] STATES = {"PENDING", "ACCEPTED", "FINISHED"};

    public final NavigationActivity activity;
    private InboxScreen(DtaxiDriver app) throws Exception {
        // Registered before the activity is built, so it can bind them on creation.
        TestEnvironment.registerAppServices(app);
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    /** Opens the inbox and waits until Aceptadas shows the driver's active demands. */
    public static InboxScreen open(DtaxiDriver app, int active) throws Exception {
        InboxScreen screen = new InboxScreen(app);
        // The count must match exactly; a seed with more or fewer active demands never satisfies
        // this wait.
        TestEnvironment.await(() -> screen.rows(ACCEPTED).size() == active);
        return screen;
    }

    /** The system's part when the app's process ends: its services are destroyed. */
    public void close() {
        // Called from tearDown, so that services started by one test do not outlive it.
        TestEnvironment.stopAppServices();
    }

    /** The tab's page in the inbox shown, or null. */
    public InboxDemandListFragment page(int tab) {
        InboxDemandListFragment page = null;
        Fragment inbox = activity.getSupportFragmentManager().findFragmentById(R.id.activity_navigation_drawer_root_frame);
        // Detached pages are skipped; if several attached pages match, the last one wins.
        if (inbox instanceof InboxViewpagerFragment && inbox.isAdded())
            for (Fragment f : inbox.getChildFragmentManager().getFragments())
                if (f instanceof InboxDemandListFragment && f.isAdded() && STATES[tab].equals(f.getArguments().getString("demandState")))
                    page = (InboxDemandListFragment) f;
        return page;
    }

    /** The rows the tab shows, in order. */
    public List<DemandRecyclerViewAdapter.ViewHolder> rows(int tab) {
        List<DemandRecyclerViewAdapter.ViewHolder> rows = new ArrayList<>();
        InboxDemandListFragment page = page(tab);
        // A page not yet created, or whose view is gone, gives an empty list, so callers can poll
        // rather than fail.
        if (page == null || page.getView() == null)
            return rows;
        RecyclerView list = page.getView().findViewById(R.id.list);
        // Only laid-out children are read, so rows scrolled off screen are not returned.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((DemandRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i)));
        return rows;
    }

    public List<String> ids(int tab) {
        List<String> ids = new ArrayList<>();
        for (DemandRecyclerViewAdapter.ViewHolder row : rows(tab))
            ids.add(row.mItem.getUUId());
        return ids;
    }

    public DemandRecyclerViewAdapter.ViewHolder row(int tab, String id) {
        for (DemandRecyclerViewAdapter.ViewHolder row : rows(tab))
            if (row.mItem.getUUId().equals(id))
                return row;
        // Null while the row is not laid out.
        return null;
    }

    public static String text(DemandRecyclerViewAdapter.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    public void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.activity_navigation_tabs)).getTabAt(tab).select();
        TestEnvironment.await(() -> true);
    }

    /** The pull-down gesture's end: the layout hands the refresh to its listener. */
    public void pullToRefresh(int tab) throws Exception {
        // The listener is a private field; calling it directly skips the gesture and goes straight
        // to the refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(tab).getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /** Lets the requests of the moment answer. */
    public static void settle() throws InterruptedException {
        // Forty rounds of 50 ms of looper time and 25 ms of real sleep: 2 s on the main clock and
        // about 1 s of wall time for network threads to post back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The last dialog shown that holds the view. */
    public static Dialog dialogWith(int viewId) {
        Dialog found = null;
        // Keeps the last match in the order the dialogs were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(viewId) != null)
                found = dialog;
        return found;
    }

    /** The navigation app chooser, while it is showing. */
    public static android.support.v7.app.AlertDialog chooser() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a support alert dialog with a list that is still showing counts; otherwise null.
        return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
                && ((android.support.v7.app.AlertDialog) dialog).getListView() != null ? (android.support.v7.app.AlertDialog) dialog : null;
    }

    /** The alert dialogs shown with the title. */
    public static List<AlertDialog> alerts(String title) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                found.add((AlertDialog) dialog);
        return found;
    }
}
