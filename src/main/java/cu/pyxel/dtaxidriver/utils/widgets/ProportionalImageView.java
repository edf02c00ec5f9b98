/*
 * Image view whose measured size keeps a fixed ratio to the size its parent offers, with the ratio
 * factors read from layout attributes. A width-based factor takes precedence over a height-based
 * one, and when both keep their default of 1 the view measures like a plain image view.
 */
package cu.pyxel.dtaxidriver.utils.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import cu.pyxel.dtaxidriver.R;

public class ProportionalImageView extends AppCompatImageView {

    /**
     * Height as a multiple of width; any value other than 1 switches onMeasure to width-driven
     * sizing.
     */
    protected float mProportionRespectWidth = 1f;
    /**
     * Width as a multiple of height, used only while the width factor is exactly 1.
     */
    protected float mProportionRespectHeight = 1f;

    /**
     * Without attributes both factors stay at 1, so measuring is left entirely to the superclass.
     */
    public ProportionalImageView(Context context){
        super(context);
    }

    public ProportionalImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public ProportionalImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
    }

    public void setup(Context context, AttributeSet attrs, int defStyle){
        if(attrs != null){

            TypedArray a    = context.obtainStyledAttributes(attrs, R.styleable.ProportionalImageView, defStyle, 0);

            mProportionRespectWidth     = a.getFloat(R.styleable.ProportionalImageView_proportion_width, mProportionRespectWidth);
            mProportionRespectHeight    = a.getFloat(R.styleable.ProportionalImageView_proportion_height, mProportionRespectHeight);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        // Only the spec's size is used, not its mode. Width 300 with factor 0.75 gives height 225,
        // and fractions are truncated, so 301 with factor 0.5 gives 150.
        if(mProportionRespectWidth != 1f){
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) (width * mProportionRespectWidth));
        }else if(mProportionRespectHeight != 1f){
            // Height 200 with factor 1.5 gives width 300.
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension((int)(height * mProportionRespectHeight), height);
        }else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
