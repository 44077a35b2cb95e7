package com.garrebex.vlj_common.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its font (down to 8sp) until the widest line of its text fits the width.
 * The text size set in the layout (or by setTextSize) is the largest size used.
 */
public class TextViewAutoResizeFont extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;

    public TextViewAutoResizeFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    private void resizeText(int width) {
        // Called by the TextView constructor before maxTextSize is set, and before the first layout.
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (maxTextSize <= 0 || available <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        String[] lines = getText().toString().split("\n");
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minSize && widest(paint, lines) > available) {
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private static float widest(TextPaint paint, String[] lines) {
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
