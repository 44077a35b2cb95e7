package com.garrebex.vlj_common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text used as a button (dialog buttons, class button), shown dimmed while pressed.
 */
public class TextViewPlus extends TextView {

    private static final float PRESSED_ALPHA = 0.6f;

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
