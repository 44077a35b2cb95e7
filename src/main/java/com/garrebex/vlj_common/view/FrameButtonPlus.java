package com.garrebex.vlj_common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Button made of a frame (background image plus child views such as a label), shown dimmed while
 * pressed.
 */
public class FrameButtonPlus extends FrameLayout {

    private static final float PRESSED_ALPHA = 0.6f;

    public FrameButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
