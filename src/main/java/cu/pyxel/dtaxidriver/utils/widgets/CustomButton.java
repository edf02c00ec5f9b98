/*
 * Button that sets its background and its compound drawables from the CustomButton styleable
 * attributes, with an optional fixed pixel size for the left drawable. Both constructors call
 * setup. setup stores that width and height, and setLeftDrawable reuses them when it replaces the
 * left drawable later. Before Lollipop, drawables are resolved by resource id through
 * AppCompatResources, which works with the compat vector support enabled when the class loads.
 */
package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import cu.pyxel.dtaxidriver.R;

public class CustomButton extends AppCompatButton {

    static {
        // Runs once when the class loads and affects all compat resource loading in the process,
        // not just this button.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Pixel sizes read in setup, or -1 when the attribute is absent. They stay 0 if setup never
     * read attributes. Both setup and setLeftDrawable apply them only when both are positive.
     */
    private int mDrawableHeight;
    private int mDrawableWidth;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setup(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setup(context, attrs);
    }

    void setup(Context context, AttributeSet attrs) {

        // With no attributes nothing is set, and the stored sizes stay 0.
        if (attrs != null ) {

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

            Drawable background = null;
            Drawable leftDrawable = null;
            Drawable topDrawable = null;
            Drawable rightDrawable = null;
            Drawable bottomDrawable = null;

            // Styleable indices: 0 background, 1 height, 2 width, 3 bottom, 4 left, 5 right, 6 top
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leftDrawable = typedArray.getDrawable(4);
                rightDrawable = typedArray.getDrawable(5);
                bottomDrawable = typedArray.getDrawable(3);
                topDrawable = typedArray.getDrawable(6);

                background = typedArray.getDrawable(0);



            } else {
                // -1 marks an attribute that is not set, so only ids that are present get
                // resolved.
                int leftResId = typedArray.getResourceId(4, -1);
                int rightResId= typedArray.getResourceId(5, -1);
                int bottomResId = typedArray.getResourceId(3, -1);
                int topResId = typedArray.getResourceId(6, -1);

                int backgroundResId = typedArray.getResourceId(0, -1);


                if (leftResId != -1) leftDrawable = AppCompatResources.getDrawable(context, leftResId);
                if (rightResId != -1) rightDrawable = AppCompatResources.getDrawable(context, rightResId);
                if (bottomResId != -1) bottomDrawable = AppCompatResources.getDrawable(context, bottomResId);
                if (topResId != -1) topDrawable = AppCompatResources.getDrawable(context, topResId);

                if (backgroundResId != -1) background = AppCompatResources.getDrawable(context, backgroundResId);


            }

            // The background is only replaced when the attribute supplies one.
            if (background != null) {
                this.setBackground(background);
            }

            // Dimension values are converted to pixels. For example, 24dp at density 2.0 gives 48.
            mDrawableWidth = typedArray.getDimensionPixelSize(2, -1);
            mDrawableHeight = typedArray.getDimensionPixelSize(1, -1);

            // Only the left drawable gets the custom size; the others get their intrinsic bounds.
            if (leftDrawable != null && ( mDrawableWidth > 0 && mDrawableHeight > 0 )) {
                // Setting intrinsic bounds first gives the other three drawables their sizes. The
                // left one is then resized, for example to bounds (0, 0, 48, 48), and reapplied
                // with setCompoundDrawables, which keeps the bounds as given.
                this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
                leftDrawable.setBounds(0, 0, 0 + mDrawableWidth, 0 + mDrawableHeight);
                this.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
            } else {
                this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
            }
            // Returns the pooled TypedArray. It must come after the last read from it.
            typedArray.recycle();
        }
    }

    public void setLeftDrawable(int resId) {

        Drawable leftDrawable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leftDrawable = this.getContext().getDrawable(resId);
        } else {
            leftDrawable = AppCompatResources.getDrawable(this.getContext(), resId);
        }

        // The array is ordered left, top, right, bottom. The other three slots are reused so only
        // the left drawable changes.
        Drawable[] drawables = this.getCompoundDrawables();

        // Without a positive custom width and height the new drawable keeps its intrinsic size.
        if (leftDrawable != null && ( mDrawableWidth > 0 && mDrawableHeight > 0 )) {
            leftDrawable.setBounds(0, 0, 0 + mDrawableWidth, 0 + mDrawableHeight);
            this.setCompoundDrawables(leftDrawable, drawables[1], drawables[2], drawables[3]);
        } else if (leftDrawable != null) {
            // setCompoundDrawables does not size drawables itself, so the intrinsic bounds are set
            // here by hand.
            leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
            this.setCompoundDrawables(leftDrawable, drawables[1], drawables[2], drawables[3]);
        }
    }

}
