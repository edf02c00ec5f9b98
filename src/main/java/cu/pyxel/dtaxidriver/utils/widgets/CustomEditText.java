/*
 * Extends the design-library text input field so that drawables on any of its four sides, set from
 * layout attributes or through the compound-drawable setters, report touches to one registered
 * listener. setup loads the drawables once at construction and shows them with intrinsic bounds,
 * and the overridden setCompoundDrawables keeps the four fields matched to what the view shows.
 * onTouchEvent tests each down or up event against the bottom, top, left and right drawables in
 * that order, and the first hit calls the listener with the matched side. Left and right hits are
 * consumed when a listener is set, while top and bottom hits still reach the normal text-field
 * handling.
 */
package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cu.pyxel.dtaxidriver.R;

public class CustomEditText extends TextInputEditText{

    /**
     * Mirror the drawables currently shown on each side; onTouchEvent reads only these fields, so
     * a null side is never hit-tested.
     */
    private Drawable                drawableTop;
    private Drawable                drawableBottom;
    private Drawable                drawableRight;
    private Drawable                drawableLeft;

    /**
     * Receives drawable hits; while it is null, no hit is consumed and every touch reaches the
     * normal text-field handling.
     */
    private DrawableTouchListener   touchListener;

    /**
     * View-relative coordinates of the latest down or up event, truncated to whole pixels.
     */
    int                             actionX;
    int                             actionY;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    /**
     * With null attrs nothing is loaded. On Lollipop and later the drawables come straight from
     * the styled attributes; earlier releases read a resource id, with -1 marking an absent
     * attribute, and inflate it through AppCompatResources.
     */
    void setup(Context context, AttributeSet attrs){
        if(attrs != null){

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
            int left_drawable       = -1;
            int right_drawable      = -1;
            int bottom_drawable     = -1;
            int top_drawable        = -1;

            drawableLeft    = null;
            drawableRight   = null;
            drawableBottom  = null;
            drawableTop     = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                drawableLeft    = a.getDrawable(R.styleable.CustomEditText_left_drawable);
                drawableRight   = a.getDrawable(R.styleable.CustomEditText_right_drawable);
                drawableBottom  = a.getDrawable(R.styleable.CustomEditText_bottom_drawable);
                drawableTop     = a.getDrawable(R.styleable.CustomEditText_top_drawable);
            }else{
                left_drawable   = a.getResourceId(R.styleable.CustomEditText_left_drawable, -1);
                right_drawable  = a.getResourceId(R.styleable.CustomEditText_right_drawable, -1);
                bottom_drawable = a.getResourceId(R.styleable.CustomEditText_bottom_drawable, -1);
                top_drawable    = a.getResourceId(R.styleable.CustomEditText_top_drawable, -1);

                if(left_drawable != -1)
                    drawableLeft = AppCompatResources.getDrawable(context, left_drawable);

                if(right_drawable != -1)
                    drawableRight = AppCompatResources.getDrawable(context, right_drawable);

                if(bottom_drawable != -1)
                    drawableBottom = AppCompatResources.getDrawable(context, bottom_drawable);

                if(top_drawable != -1)
                    drawableTop = AppCompatResources.getDrawable(context, top_drawable);

            }

            // Sets each drawable's bounds to its intrinsic size before showing it, and the hit
            // tests depend on this because empty bounds contain no point; the call also passes
            // through the overridden setCompoundDrawables, which reassigns the fields.
            setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);

            // Returns the TypedArray for reuse, so nothing may be read from it after this line.
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * A null argument clears the field too, so a removed drawable no longer answers hit tests in
     * onTouchEvent.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom){

        drawableLeft = left;

        drawableRight = right;

        drawableTop = top;

        drawableBottom = bottom;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only down and up are examined, so a tap that starts and ends on a drawable reaches the
        // listener twice; every other action goes straight to the superclass.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP){

            actionX = (int) event.getX();
            actionY = (int) event.getY();

            // Drawable bounds are relative to the drawable's own origin, not to view coordinates.
            // Top and bottom drawables are drawn centred between the compound paddings, inside the
            // top or bottom padding, so the touch is moved to that origin before the test.
            int hspace = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
            // Example: width 200 with compound paddings of 20 gives hspace 160, and a 40-wide
            // drawable then starts at 20 + (160 - 40) / 2 = 80, so a touch at x 100 is tested at
            // 20. With height 100, bottom padding 10 and drawable height 30, the vertical origin
            // is at 60.
            if (drawableBottom != null && drawableBottom.getBounds().contains(actionX - getCompoundPaddingLeft() - (hspace - drawableBottom.getBounds().width()) / 2, actionY - (getHeight() - getPaddingBottom() - drawableBottom.getBounds().height()))) {
                if(touchListener != null)
                    touchListener.onTouch(DrawableTouchListener.DrawablePosition.BOTTOM, event, this);
                // The listener is only notified, and the text field still handles the event as
                // usual.
                return super.onTouchEvent(event);
            }

            if (drawableTop != null && drawableTop.getBounds().contains(actionX - getCompoundPaddingLeft() - (hspace - drawableTop.getBounds().width()) / 2, actionY - getPaddingTop())) {
                if(touchListener != null)
                    touchListener.onTouch(DrawableTouchListener.DrawablePosition.TOP, event, this);
                return super.onTouchEvent(event);
            }

            if (drawableLeft != null) {
                Rect bounds         = drawableLeft.getBounds();
                float density       = getResources().getDisplayMetrics().density;
                // 13 dp converted to pixels and rounded, e.g. density 2.0 gives (int)(26.0 + 0.5)
                // = 26.
                int imageEdgeSize   = (int) (13.f * density + 0.5);
                int x               = actionX;
                int y               = actionY;

                // A touch inside the raw bounds is tested unchanged. Otherwise it is shifted up
                // and left by the edge size, a coordinate that would reach zero or below keeps its
                // original value, and y drops to x when x is smaller. With edge 26, touch (40, 60)
                // becomes (14, 34) and then (14, 14).
                if (!bounds.contains(actionX, actionY)) {
                    x           = actionX - imageEdgeSize;
                    y           = actionY - imageEdgeSize;

                    if(x <= 0){
                        x = actionX;
                    }

                    if(y <= 0){
                        y = actionY;
                    }

                    if(x < y){
                        y = x;
                    }
                }

                // Without a listener a hit here is not consumed, and the right drawable is still
                // tested.
                if (bounds.contains(x, y)) {

                    if(touchListener != null) {
                        touchListener.onTouch(DrawableTouchListener.DrawablePosition.LEFT, event, this);
                        // The action changes only after the listener returns, so the listener sees
                        // the original action; returning true keeps the event from the superclass.
                        event.setAction(MotionEvent.ACTION_CANCEL);

                        return true;
                    }
                }
            }

            if (drawableRight != null) {
                Rect bounds         = drawableRight.getBounds();
                // Unlike the left test, this edge is in raw pixels and is not scaled by density.
                int imageEdgeSize   = 13;
                int x               = actionX + imageEdgeSize;
                int y               = actionY - imageEdgeSize;
                // The touch moves 13 px right and is measured back from the right edge: width 320
                // and x 300 give applyX 7, while x 310 gives -3, which becomes 10. y moves up 13
                // unless that reaches zero or below.
                int applyX          = getWidth() - x;

                if(applyX <= 0)
                    applyX += imageEdgeSize;

                if(y <= 0)
                    y = actionY;

                if (bounds.contains(applyX, y)) {

                    if(touchListener != null) {
                        touchListener.onTouch(DrawableTouchListener.DrawablePosition.RIGHT, event, this);

                        event.setAction(MotionEvent.ACTION_CANCEL);

                        return true;
                    }

                    return super.onTouchEvent(event);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Passing null removes the listener, after which left and right hits are no longer consumed.
     */
    public void setOnDrawableTouchListener(DrawableTouchListener listener) {

        this.touchListener = listener;
    }

    /**
     * Callback for drawable hits, given the matched side, the down or up event that triggered it
     * and the view itself.
     */
    public interface DrawableTouchListener {

        enum DrawablePosition {
            TOP,
            BOTTOM,
            LEFT,
            RIGHT
        }

        void onTouch(DrawablePosition target, MotionEvent event, CustomEditText editText);
    }
}
