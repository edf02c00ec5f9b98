package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top for a progress from 0 to 1. setProgress moves to the new
 * value in one second, slowing down at the end or at an even pace once setLinearProgress(true) was
 * called; setInstantProgress jumps to it.
 */
public class CircularProgress extends View {

    private static final long ANIMATION_DURATION = 1000;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private boolean mLinear;
    private float mFromProgress;
    private float mToProgress;
    private long mAnimationStart;

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels, e.g. 24 px at density 3.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void setLinearProgress(boolean linear) {
        mLinear = linear;
    }

    public void setInstantProgress(float progress) {
        mFromProgress = progress;
        mToProgress = progress;
        // A start of 0 lies long past, so t clamps to 1 and the ring shows the value at once.
        mAnimationStart = 0;
        invalidate();
    }

    public void setProgress(float progress) {
        // Starts from where the ring is drawn now, so a new value mid-animation continues without
        // a jump.
        mFromProgress = currentProgress();
        mToProgress = progress;
        mAnimationStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Where the ring is now on its way from mFromProgress to mToProgress.
     */
    private float currentProgress() {
        // t is the elapsed fraction, capped at 1; 250 ms in gives 0.25.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - mAnimationStart) / (float) ANIMATION_DURATION);
        // Ease-out: at t 0.5 the ring has covered 0.75 of the way.
        float eased = mLinear ? t : 1 - (1 - t) * (1 - t);
        return mFromProgress + (mToProgress - mFromProgress) * eased;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke, so the ring's outer edge stays inside the view.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        float progress = currentProgress();
        // -90 degrees is the top and the sweep runs clockwise, so 0.25 fills the top-right
        // quarter.
        canvas.drawArc(mBounds, -90, 360 * progress, false, mProgressPaint);
        // Redraws every frame while the ring is short of its target.
        if (progress != mToProgress)
            postInvalidateOnAnimation();
    }
}
