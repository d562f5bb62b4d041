package com.seldelin.metrorestfree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AutoFitTextView extends TextView {
    private float maxTextSize;
    private float minTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        initTextSizes();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextSizes();
    }

    /**
     * Runs from the constructor, so the maximum is the size from XML or the default, in pixels.
     */
    private void initTextSizes() {
        // Maximum text size is the default text size
        maxTextSize = getTextSize();
        // Minimum text size defaults to 10 px
        minTextSize = 10;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // The superclass measures first, so the view has a measured size before the text is
        // refitted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Get the desired width
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Adjust the text size according to the desired width
        fitTextToWidth(getText().toString(), measuredWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        // New width differs than old width?
        if (w != oldw) {
            // Adjust text size
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text,
                                 int start, int before, int after) {
        // Adjust text size according to new text and view width
        fitTextToWidth(text.toString(), getWidth());
    }

    /**
     * Decreases the text size from the maximum until the text fits in maxWidth
     * or the minimum size is reached
     *
     *
     * @param text
     *            Text to fit
     * @param maxWidth
     *            Width to fit the text in
     */
    private void fitTextToWidth(String text, int maxWidth) {
        // Width is 0 before layout (getWidth() in onTextChanged), so fitting is skipped until a
        // real width arrives.
        if (maxWidth > 0) {
            // Text must fit inside the padding. For example, width 300 with 10 px padding on each
            // side leaves 280.
            int availableWidth = maxWidth - this.getPaddingLeft() - this.getPaddingRight();
            // Start with maximum text size
            float textSize = maxTextSize;
            // Set the text size
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Decrease text size until it fits
            while (textSize > minTextSize && this.getPaint().measureText(text) > availableWidth) {
                textSize = textSize - 1;
                // Clamps to the minimum, so text that still doesn't fit stays at minTextSize and
                // may overflow.
                if (textSize <= minTextSize) {
                    textSize = minTextSize;
                    break;
                }
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            // Set the text size
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            this.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * The new limit applies only at the next fit, on a measure, size change or text change.
     */
    public void setMaxTextSize(int size) {
        maxTextSize = size;
    }

    public void setMinTextSize(int size) {
        minTextSize = size;
    }
}
