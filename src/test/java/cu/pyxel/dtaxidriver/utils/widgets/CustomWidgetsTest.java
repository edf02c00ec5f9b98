/*
 * Robolectric tests that build the app's CustomButton and CustomEditText from attribute sets and
 * check which compound drawables they end up with and which touches they report. The button test
 * reads the drawables array right after construction and again after setLeftDrawable. The edit
 * text test first measures and lays the view out at a fixed size, so that its padding and drawable
 * bounds give real coordinates before touch events are fed to onTouchEvent.
 */
package cu.pyxel.dtaxidriver.utils.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import cu.pyxel.dtaxidriver.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The compound drawables of the app's own button and edit text, as set in a layout and by code. */
@RunWith(RobolectricTestRunner.class)
public class CustomWidgetsTest {

    /**
     * One activity, taken through its full setup, serves as the widgets' context; JUnit creates a
     * new test instance for each test, so every test gets its own.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aButtonDrawsEveryDrawableAndTakesANewLeftOne() {
        // Width, height, left and top drawables are all given. The assertion reads index 1, which
        // is the top slot in getCompoundDrawables order (left, top, right, bottom), so the top
        // drawable must have been given non-empty bounds.
        CustomButton sized = new CustomButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawable_width, "20dp").addAttribute(R.attr.drawable_height, "20dp")
                .addAttribute(R.attr.left_drawable, "@drawable/ic_profile")
                .addAttribute(R.attr.top_drawable, "@drawable/ic_show_password").build());
        assertFalse(sized.getCompoundDrawables()[1].getBounds().isEmpty());

        // With an empty attribute set the button starts bare; index 0 below is the left slot that
        // setLeftDrawable fills.
        CustomButton plain = new CustomButton(activity, Robolectric.buildAttributeSet().build());
        plain.setLeftDrawable(R.drawable.ic_profile);
        assertNotNull(plain.getCompoundDrawables()[0]);
    }

    @Test
    public void onlyATapOnTheBottomDrawableIsReportedAsOne() {
        CustomEditText text = new CustomEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bottom_drawable, "@drawable/ic_show_password").build());
        List<CustomEditText.DrawableTouchListener.DrawablePosition> touched = new ArrayList<>();
        // The listener records the position of each drawable touched, so a miss leaves the list
        // empty.
        text.setOnDrawableTouchListener((target, event, editText) -> touched.add(target));
        // Without an exact 400x200 measure and layout the view would have no size, and no touch
        // coordinate could land on the bottom drawable.
        text.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 400, 200);
        // The bottom drawable sits just above the bottom padding, so its vertical middle is the
        // height minus the padding minus half the drawable's height; with padding 10 and a
        // 40-pixel drawable that gives 200 - 10 - 20 = 170.
        int drawableY = 200 - text.getPaddingBottom() - text.getCompoundDrawables()[3].getBounds().height() / 2;

        // A down event at (2, 2), in the top-left corner, is far from the bottom drawable, so
        // nothing is recorded.
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        assertEquals(0, touched.size());
        // x = 200 is the horizontal middle of the 400-wide view.
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, drawableY, 0));
        assertEquals(Arrays.asList(CustomEditText.DrawableTouchListener.DrawablePosition.BOTTOM), touched);
    }
}
