package org.elretia.kololibrary;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.WindowInsets;

/**
 * A DrawerLayout that records the top system-window inset it is given (with
 * fitsSystemWindows="true") and tells a listener about it.
 */
public class InsetDrawerLayout extends DrawerLayout {

    public interface OnInsetTopAppliedListener {
        void onInsetTopApplied(int insetTop);
    }

    private int mInsetTop;
    private OnInsetTopAppliedListener mOnInsetTopAppliedListener;

    public InsetDrawerLayout(Context context) {
        super(context);
    }

    public InsetDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsetDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnInsetTopAppliedListener(OnInsetTopAppliedListener listener) {
        mOnInsetTopAppliedListener = listener;
    }

    public int getInsetTop() {
        return mInsetTop;
    }

    @Override
    public void setChildInsets(Object insets, boolean draw) {
        super.setChildInsets(insets, draw);
        // The framework hands a WindowInsets here on API 21 and later
        if (insets instanceof WindowInsets) {
            mInsetTop = ((WindowInsets) insets).getSystemWindowInsetTop();
            if (mOnInsetTopAppliedListener != null) {
                mOnInsetTopAppliedListener.onInsetTopApplied(mInsetTop);
            }
        }
    }
}
