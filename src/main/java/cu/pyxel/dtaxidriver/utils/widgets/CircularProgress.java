package cu.pyxel.dtaxidriver.utils.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * A ring filled clockwise from the top for a progress from 0 to 1. setProgress moves to the new
 * value in one second, at an even pace once setLinearProgress(true) was called;
 * setInstantProgress jumps to it.
 */
public class CircularProgress extends View {

    private static final long ANIMATION_DURATION = 1000;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;
    private boolean mLinear;
    private ValueAnimator mAnimator;

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        if (mAnimator != null)
            mAnimator.cancel();
        mProgress = progress;
        invalidate();
    }

    public void setProgress(float progress) {
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mProgress, progress);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(mLinear ? new LinearInterpolator() : new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        canvas.drawArc(mBounds, -90, 360 * mProgress, false, mProgressPaint);
    }
}
