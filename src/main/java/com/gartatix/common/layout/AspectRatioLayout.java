/*
 * Sizes a FrameLayout so that its box keeps a width-to-height ratio read from XML attributes,
 * either by deriving one side from the other or by fitting the box inside the measured space. The
 * constructors read the ratio and the scale type once, through initializeMembers. onMeasure first
 * lets FrameLayout measure normally, then adjusts the size by the scale type, then measures the
 * children again at that exact size. The ratio can be changed later with setAspectRatio.
 */
package com.gartatix.common.layout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.FrameLayout;

import com.gartatix.common.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspectRatioLayout extends FrameLayout {
    static final Logger logger = LoggerFactory.getLogger(AspectRatioLayout.class);

    public enum ScaleType {
        DERIVED_WIDTH(1),
        DERIVED_HEIGHT(2),
        FIT(3),
        OTHER(0);

        final int nativeInt;
        /**
         * Maps an attribute integer to its constant by a linear scan; any value that matches no
         * constant, such as 7, gives OTHER.
         */
        public static ScaleType getEnum(int nativeInt) {
            ScaleType[] values = values();
            for (int i = 0; i < values.length; i++) {
                if (nativeInt == values[i].nativeInt)
                    return values[i];
            }
            return OTHER;
        }
        ScaleType(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    private ScaleType scaleType;
    /**
     * Width divided by height, so 1.5 means 3 units wide for every 2 high. It stays 1.0 until the
     * XML value is read, and that value also defaults to 1.
     */
    double aspectRatioXoverY = 1.0;

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeMembers(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeMembers(context, attrs);
    }

    private void initializeMembers(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout, 0, 0);
        try {
            aspectRatioXoverY = a.getFloat(R.styleable.AspectRatioLayout_aspectRatio, 1);
            // A missing scaleType attribute falls back to OTHER's code 0, which the check below
            // rejects.
            scaleType = ScaleType.getEnum(a.getInt(R.styleable.AspectRatioLayout_scaleType, ScaleType.OTHER.nativeInt));
        } finally {
            a.recycle();
        }
        // Outside the layout editor, a layout without a known scale type cannot be inflated. In
        // edit mode it passes, and because no switch case matches OTHER, onMeasure keeps the
        // unadjusted size.
        if (scaleType == ScaleType.OTHER && !super.isInEditMode())
            throw new InflateException("ScaleType must be specified.");
    }

    public void setAspectRatio(double aspectRatioXoverY) {
        this.aspectRatioXoverY = aspectRatioXoverY;
    }

    public double getAspectRatio() {
        return aspectRatioXoverY;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Starts from the size FrameLayout just measured, so the ratio is applied to the space
        // that the ordinary measure pass gave.
        double width = getMeasuredWidth();
        double height = getMeasuredHeight();
        switch (scaleType) {
            case FIT:
                double derivedHeight = width / aspectRatioXoverY;
                double derivedWidth = height * aspectRatioXoverY;
                // FIT keeps the larger box that still fits. At 300x400 with ratio 1.5, the derived
                // height of 200 fits, giving 300x200. At 900x400, the derived height of 600 does
                // not fit, so the width becomes 400*1.5 = 600, giving 600x400.
                if (derivedHeight <= height) {
                    height = derivedHeight;
                } else {
                    width = derivedWidth;
                }
                break;
            case DERIVED_HEIGHT:
                // A width of 300 with ratio 1.5 gives a height of 200.
                height = width / aspectRatioXoverY;
                break;
            case DERIVED_WIDTH:
                // A height of 200 with ratio 1.5 gives a width of 300.
                width = height * aspectRatioXoverY;
                break;
        }

        setMeasuredDimension((int) Math.round(width), (int) Math.round(height));
        // Re-measures the children against EXACTLY specs of the rounded size, so they measure
        // within the adjusted box, and FrameLayout records that size as its own.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.round(height), MeasureSpec.EXACTLY));
    }

    /**
     * Gives every child that is not GONE the same bounds l, t, r, b, which stacks the children
     * over one another.
     */
    void layoutChildrenDerived(int l, int t, int r, int b, boolean changed) {
        final int count = getChildCount();
        for (int i=0; i<count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(l,t,r,b);
            }
        }
    }
}
