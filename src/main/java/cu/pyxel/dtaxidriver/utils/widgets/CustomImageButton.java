/*
 * Image button that reads its background, its image and an enabled flag from its own styled
 * attributes, resolving drawables through the platform on Lollipop and later and through
 * AppCompatResources on older releases. setup applies them once at construction, and setSrcCompat
 * uses the same version split to change the image at runtime.
 */
package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import cu.pyxel.dtaxidriver.R;

public class CustomImageButton extends AppCompatImageButton {

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    void setup(Context context, AttributeSet attrs){
        if(attrs != null){

            // Indices 0 and 2 are read as drawables and index 1 as the enabled flag; on older
            // releases the -1 resource id marks a missing drawable.
            TypedArray a        = context.obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
            int background      = -1;
            int src             = -1;
            Drawable background_drawable = null;
            Drawable src_drawable   = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                background_drawable     = a.getDrawable(0);
                src_drawable    = a.getDrawable(2);
            }else{
                background      = a.getResourceId(0, -1);
                src             = a.getResourceId(2, -1);

                if(background != -1)
                    background_drawable = AppCompatResources.getDrawable(context, background);

                if(src != -1)
                    src_drawable = AppCompatResources.getDrawable(context, src);
            }

            // Only a resolved drawable replaces the superclass's, so an absent attribute leaves
            // the inherited background or image in place.
            if(background_drawable != null)
                setBackground(background_drawable);

            if(src_drawable != null)
                setImageDrawable(src_drawable);

            // Defaults to true, so the button stays enabled unless the attribute says otherwise.
            setEnabled(a.getBoolean(1, true));

            a.recycle();

        }
    }

    /**
     * Resolves resId with the same version split as setup; a null result leaves the current image
     * unchanged.
     */
    public void setSrcCompat(int resId){
        Drawable drawable = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable = getContext().getDrawable(resId);
        else
            drawable = AppCompatResources.getDrawable(getContext(), resId);

        if (drawable != null)
            setImageDrawable(drawable);
    }
}
