package org.elretia.kololibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Scales the text size to fill the width of the TextView.
 */
public class AutoScaleTextView extends TextView
{

    /** Minimum text size. */
    private float minTextSize;

    /** Stores the maximum text size (i.e. that is specified in the layout XML) */
    private float preferredTextSize;

    /** Used to re-measure while shrinking. */
    private Paint textPaint = new Paint();


    public AutoScaleTextView(Context context)
    {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Get the minimum text size from attributes
        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
        minTextSize =
                styledAttributes.getDimension(R.styleable.AutoScaleTextView_minTextSize, 10);
        styledAttributes.recycle();

        // Get the text size, which is a maximum text size
        preferredTextSize = this.getTextSize();
    }

    public void setMinTextSize(float minTextSize)
    {
        this.minTextSize = minTextSize;
    }

    /* Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth)
    {
        // Zero width (before layout), null text and empty text leave the current size unchanged.
        if (textWidth > 0 && text != null && text.length() != 0) {
            // Measuring happens on a copy, so trial sizes never touch the view's own paint.
            textPaint.set(this.getPaint());

            int availableWidth =
                    textWidth - this.getPaddingLeft() - this.getPaddingRight();

            float low = minTextSize;
            float high = preferredTextSize;

            // Binary search between the minimum and preferred sizes, stopping once the range is
            // within half a pixel. For example, a range of 10 to 40 halves six times (30 down to
            // about 0.47).
            while (high - low > 0.5f) {

                float size = (high + low) / 2f;
                textPaint.setTextSize(size);

                // Text exactly as wide as the space counts as too wide, so every size that low
                // moves to has measured narrower than availableWidth. If even the smallest trial
                // size is too wide, low stays at minTextSize, which is applied without being
                // measured.
                if (textPaint.measureText(text) >= availableWidth) {
                    high = size;
                }
                else {
                    low = size;
                }
            }

            // Use lowRes text size, as the assured size
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        }
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int after)
    { refitText(text.toString(), this.getWidth()); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Only width affects the fit, so height-only changes skip the refit.
        if (w != oldw)
            refitText(this.getText().toString(), w);
    }
}
