package com.gartatix.common.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gartatix.common.R;

/**
 * A standard LinearLayout with a maximum width. This is useful when viewing on a tablet device.
 * There are certain axis that are not usable when the container width stretches the view too wide.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    private final int mMaxWidth;

    public MaxWidthLinearLayout(Context context) {
        super(context);
        // A value of 0 means no cap, because the check in onMeasure skips values that are not
        // positive.
        mMaxWidth = 0;
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        // Without the attribute the cap is Integer.MAX_VALUE. No spec size exceeds it, so the
        // width is never capped.
        mMaxWidth = styledAttributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        /* If max width is set, and if the available width exceeds the max width. */
        if ((mMaxWidth > 0) && (mMaxWidth < width)) {
            // Only the size shrinks and the parent's mode is kept. AT_MOST stays a limit, and
            // EXACTLY forces the capped width.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
