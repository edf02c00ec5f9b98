package cu.pyxel.dtaxidriver.views;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments NavigationActivity shows; the activity asks the current one to reload its
 * data when something it shows may have changed.
 */
public abstract class ParentOfAllFragment extends Fragment {

    /**
     * Runs both when the fragment builds its view and on every reload request.
     */
    public abstract void loadData();
}
