package com.garrebex.vlj_common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button drawn as its image only (no default button frame), shown dimmed while pressed.
 */
public class ImageButtonPlus extends ImageButton {

    private static final float PRESSED_ALPHA = 0.6f;

    public ImageButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
