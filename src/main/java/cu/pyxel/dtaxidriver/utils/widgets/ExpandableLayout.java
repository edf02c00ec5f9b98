package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A block of details that is shown or hidden as a whole; it starts as the layout sets its
 * visibility.
 */
public class ExpandableLayout extends LinearLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expand() {
        setVisibility(VISIBLE);
    }

    public void collapse() {
        // GONE, not INVISIBLE, so the hidden block takes no space in the layout.
        setVisibility(GONE);
    }

    public boolean isCollapsed() {
        // INVISIBLE also counts as collapsed.
        return getVisibility() != VISIBLE;
    }
}
