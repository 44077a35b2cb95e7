package com.garrebex.vlj_common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button drawn as its image only (no default button frame), shown dimmed while pressed.
 */
public class ImageButtonPlus extends ImageButton {

    private static final float PRESSED_ALPHA = 0.6f;

    public ImageButtonPlus(Context context) {
        this(context, null);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
