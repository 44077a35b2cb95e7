/*
 * Stand-in for the support library's android.support.v7.widget.AppCompatImageView (appcompat-v7),
 * which is served only as an AAR whose classes need appcompat's own generated R. It is a plain
 * ImageView with the constructors the app uses; no tinting.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
