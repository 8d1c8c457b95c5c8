/*
 * Sizes a FrameLayout to a fraction of the space its parent offers, separately for each axis. The
 * fractions come from XML attributes, which default to 0.5 each, or from setters that take whole
 * percentages. onMeasure scales the spec sizes by these fractions and then measures the children
 * at exactly that size.
 */
package com.gartatix.common.layout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.gartatix.common.R;

public class FractionalSizeLayout extends FrameLayout {
    /**
     * Fractions of the offered width and height, where 0.5 means half.
     */
    double mWidthFraction, mHeightFraction;

    public FractionalSizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeMembers(context, attrs);
    }

    public FractionalSizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeMembers(context, attrs);
    }

    private void initializeMembers(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.FractionalSizeLayout, 0, 0);
        try {
            mWidthFraction = a.getFloat(R.styleable.FractionalSizeLayout_fractionWidth, 0.5f);
            mHeightFraction = a.getFloat(R.styleable.FractionalSizeLayout_fractionHeight, 0.5f);
        } finally {
            a.recycle();
        }
    }

    public double getHeightFraction() {
        return mHeightFraction;
    }

    public void setHeightFraction(int heightPercentage) {
        // Converts a percentage to a fraction: 25 becomes 0.25, and getHeightFraction then returns
        // 0.25, not 25.
        this.mHeightFraction = heightPercentage / 100.0;
    }

    public double getWidthFraction() {
        return mWidthFraction;
    }

    public void setWidthFraction(int widthPercentage) {
        this.mWidthFraction = widthPercentage / 100.0;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, not their modes, so an AT_MOST bound of 800 and an EXACTLY
        // bound of 800 are treated the same.
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // With 800 offered and a fraction of 0.5, the width becomes 400; with 801 offered, 400.5
        // rounds to 401.
        int adjustedWidth = (int) Math.round(maxWidth * mWidthFraction);
        int adjustedHeight = (int) Math.round(maxHeight * mHeightFraction);
        setMeasuredDimension(adjustedWidth, adjustedHeight);
        // Measuring the children with EXACTLY specs makes them measure against the reduced box.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(adjustedWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(adjustedHeight, View.MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
