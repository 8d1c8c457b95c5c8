/*
 * Behaves as a plain ImageView but logs each measure and layout pass at error level, so the specs
 * it receives and the size it settles on appear in the log.
 */
package com.gartatix.common.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionImageView extends ImageView {
    static final Logger logger = LoggerFactory.getLogger(InspectionImageView.class);

    public InspectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InspectionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Width and height are derived from the bounds, so a view placed from 10 to 110 logs a
        // width of 100.
        logger.error("onLayout Width {}, Height {},  left {}, top {}, right {}, bottom {}", r-l, b-t, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each mode is logged as its raw integer. The lines come after super.onMeasure, so the
        // measured size shown is the one ImageView chose.
        logger.error("onMeasure Spec {}, Spec Width {}, Spec {}, Spec Height {}", View.MeasureSpec.getMode(widthMeasureSpec), View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getMode(heightMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        logger.error("onMeasure Width {}, Measured Height {}", getMeasuredWidth(), getMeasuredHeight());
    }
}
