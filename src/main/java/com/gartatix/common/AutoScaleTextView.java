package com.gartatix.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text size so the text fits within the view width,
 * without going below the minimum text size.
 */
public class AutoScaleTextView extends TextView {
 
    // Minimum text size for this text view
    private float minTextSize;
 
    // Off screen paint instance.
    private Paint textPaint;
    // Preferred maximum text size (initial font size is big)
    private float preferredTextSize;
    
    /**
     * Delegates to the two-argument constructor, which applies the autoScaleTextViewStyle theme
     * attribute.
     */
    public AutoScaleTextView(Context context) {
        this(context, null);
    }
 
    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }
 
    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
 
        // Create the text paint instance that we are going to use
        textPaint = new Paint();
 
        // Load minimum text size from attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
        // getDimension returns pixels, so the fallback of 10 is 10 px, not scaled by screen
        // density.
        minTextSize = a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 10);
        a.recycle();
 
        // Cache the initial text size as our preferred maximum text size
        preferredTextSize = getTextSize();
    }
 
    public void setMinTextSize(float minTextSize) {
    	this.minTextSize = minTextSize;
    }

    /**
     * Binary searches between the minimum and the preferred text size for the
     * size at which the text fits the available width.
     */
    private void refitText(String text, int viewWidth) {
    	// Text View will NOT show up if size <= 0
        if (viewWidth <= 0 || text == null || text.length() == 0)
            return;
 
        // If padding exceeds the view width, targetWidth is zero or less, every size counts as too
        // wide, and the search settles on minTextSize.
        int targetWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
 
        // A copy, so measuring uses the view's typeface and style without resizing the visible
        // text.
        textPaint.set(this.getPaint());
        
        float low = minTextSize;
        float high = preferredTextSize;
        float size = high;
        // Stops once the range is 0.5 px or less. A range from 10 to 40 takes 6 halvings (30 / 64
        // < 0.5).
        while ((high - low) > 0.5f) {
            size = (high + low) / 2;
            textPaint.setTextSize(size);
            float newTextWidth = textPaint.measureText(text);

            if (newTextWidth >= targetWidth) {
                high = size;
            } else {
                low = size;
            }
        }
        
        // low is always a size that measured strictly narrower than the target, or minTextSize if
        // none did. Text that fits at full size still ends up to 0.5 px below preferredTextSize.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
    }
 
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // getWidth() is 0 before the first layout, so refitText returns early; onSizeChanged fits
        // the text once a width exists.
        refitText(text.toString(), getWidth());
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Only width affects the fit, so height-only changes skip the search.
    	if (w != oldw) {
    		refitText(getText().toString(), w);
    	}
    }
}
