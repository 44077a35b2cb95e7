/*
 * Image view that lets the user pan, pinch-zoom and double-tap-zoom a picture through an image
 * matrix. The shared state is scale plus translateX and translateY, where a screen point is the
 * image point times scale plus the translation; applyMatrix turns this into the matrix. Touch
 * events reach ScaleListener and GestureListener, which change that state directly, while double
 * taps and pinch releases go through ZoomAnimator, which onDraw advances each frame. A new image
 * or size recomputes the scale limits and pulls the position back into bounds through
 * alignedTranslation.
 */
package com.garrebex.vlj_g_b1.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class PinchInOutView extends AppCompatImageView {

    public enum Alignment {
        START,
        CENTER,
        END,
    }

    private final Matrix matrix = new Matrix();
    /**
     * Where the image sits on each axis while its scaled size fits inside the view.
     */
    private Alignment alignX = Alignment.CENTER;
    private Alignment alignY = Alignment.CENTER;
    private int imageWidth;
    private int imageHeight;
    float translateX;
    float translateY;
    /**
     * 0 until the first limit update, which replaces any value of 0 or less with minScale.
     */
    float scale;
    private float fitScale;
    private float maxScale;
    private float minScale;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final ZoomAnimator animator = new ZoomAnimator();

    public PinchInOutView(final Context context) {
        this(context, null);
    }

    public PinchInOutView(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PinchInOutView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Calls the superclass directly because this class's setScaleType ignores every change,
        // which keeps the view in MATRIX mode.
        super.setScaleType(ScaleType.MATRIX);

        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private void applyMatrix() {
        this.matrix.setScale(this.scale, this.scale);
        this.matrix.postTranslate(this.translateX, this.translateY);
        this.setImageMatrix(this.matrix);
    }

    private static float clamp(float v, float min, float max) {
        if (v <= min) {
            return min;
        } else if (v >= max) {
            return max;
        } else {
            return v;
        }
    }

    /**
     * Offset for one axis. If the scaled image fits, alignment fixes it: a 500 image at scale 1 in
     * a 1000 view gives 0, 250 or 500. Otherwise the offset is clamped to [viewSize - scaled size,
     * 0] so no gap shows at either edge; at scale 3 that range is [-500, 0].
     */
    private static float alignedTranslation(float translate, float scale, int imageSize, int viewSize, Alignment alignment) {
        final float length = viewSize - imageSize * scale;
        if (0 <= length) {
            switch (alignment) {
                case START:
                    return 0;
                case CENTER:
                    return 0.5f * length;
                case END:
                    return length;
            }
            throw new IllegalArgumentException();
        } else {
            return clamp(translate, length, 0);
        }
    }

    private void updateScaleLimits() {
        // fitScale is the largest scale that shows the whole image: a 1080x1920 view with a
        // 2160x1440 image gives min(0.5, 1.33) = 0.5, and without an image size it is 1. The
        // maximum is always 3 above it, and the current scale is pulled into range or, while
        // unset, set to fit.
        this.fitScale = (0 < imageWidth && 0 < this.imageHeight) ? Math.min((float) this.getWidth() / imageWidth, (float) this.getHeight() / this.imageHeight) : 1;
        this.maxScale = Math.max(this.fitScale, 3f + this.fitScale);
        this.minScale = this.fitScale;

        this.scale = (this.scale <= 0) ? this.minScale : clamp(this.scale, this.minScale, this.maxScale);
    }

    private void constrainPosition() {
        this.translateX = alignedTranslation(this.translateX, this.scale, imageWidth, this.getWidth(), this.alignX);
        this.translateY = alignedTranslation(this.translateY, this.scale, this.imageHeight, this.getHeight(), this.alignY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Advances any zoom animation before drawing, so the frame shows the updated matrix; step
        // invalidates again until the animation ends.
        animator.step();
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateScaleLimits();
        constrainPosition();
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, but the gesture detector only sees events while no
        // pinch is running, so a pinch is not also read as a scroll or tap. Returning true keeps
        // the rest of the gesture coming here.
        this.scaleDetector.onTouchEvent(event);
        if (!this.scaleDetector.isInProgress()) {
            this.gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Exactly at fit zooms to maxScale, and any other scale returns to fit; the clamp
            // leaves maxScale unchanged because it is above minScale.
            float newScale = PinchInOutView.this.scale == PinchInOutView.this.fitScale ? clamp(PinchInOutView.this.maxScale, PinchInOutView.this.minScale, PinchInOutView.this.maxScale) : PinchInOutView.this.fitScale;
            animator.zoomTo(newScale, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous position minus the current one, so it is subtracted;
            // bounds are kept throughout the pan.
            translateX = alignedTranslation(translateX - distanceX, scale, imageWidth, getWidth(), alignX);
            translateY = alignedTranslation(translateY - distanceY, scale, imageHeight, getHeight(), alignY);
            applyMatrix();
            return true;
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            // Damp scaling beyond the limits
            if (PinchInOutView.this.scale >= PinchInOutView.this.maxScale) {
                // Past a limit, each step is damped to 30 % and further by how far out the scale
                // is: with maxScale 4, scale 4 and factor 1.1, the factor becomes 1.03. The scale
                // is not clamped here, and onScaleEnd brings it back.
                factor = (factor - 1) * PinchInOutView.this.maxScale / PinchInOutView.this.scale * 0.3f + 1;
            } else if (PinchInOutView.this.scale <= PinchInOutView.this.minScale) {
                factor = PinchInOutView.this.scale * (factor - 1) / PinchInOutView.this.minScale * 0.3f + 1;
            }

            // Zoom in/out
            PinchInOutView.this.scale *= factor;

            // The image point under the previous focus is scaled about that point and moved to the
            // current focus, so the picture follows the midpoint of the fingers.
            final float currentFocusX = detector.getFocusX();
            final float currentFocusY = detector.getFocusY();

            // Always translate image with user's 2 finger's relative movement.
            PinchInOutView.this.translateX = (PinchInOutView.this.translateX - lastFocusX) * factor + currentFocusX;
            PinchInOutView.this.translateY = (PinchInOutView.this.translateY - lastFocusY) * factor + currentFocusY;
            applyMatrix();
            lastFocusX = currentFocusX;
            lastFocusY = currentFocusY;

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.lastFocusX = detector.getFocusX();
            this.lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A release beyond the limits animates back into range around the last focus, and
            // zoomTo also corrects the position.
            float adjustedScale = clamp(PinchInOutView.this.scale, PinchInOutView.this.minScale, PinchInOutView.this.maxScale);
            animator.zoomTo(adjustedScale, lastFocusX, lastFocusY);
        }
    }

    private class ZoomAnimator {

        private long startTime;
        private long durationMs = 150;
        private boolean animating;
        private float startScale;
        private float startX;
        private float startY;
        private float endScale;
        private float endX;
        private float endY;
        private float scaleDelta;
        private float deltaX;
        private float deltaY;

        void step() {
            if (!animating) return;

            // Interpolates linearly by elapsed time; at or after durationMs it jumps to the end
            // values and stops. invalidate schedules another onDraw, which calls step again.
            long duration = System.currentTimeMillis() - startTime;
            if (duration >= durationMs) {
                animating = false;
                scale = endScale;
                translateX = endX;
                translateY = endY;
            } else {
                float per = (float) duration / durationMs;
                scale = startScale + per * scaleDelta;
                translateX = startX + per * deltaX;
                translateY = startY + per * deltaY;
            }

            applyMatrix();
            invalidate();
        }

        void zoomTo(final float targetScale, final float fx, final float fy) {
            // Keeps the focus point fixed on screen: tx = fx + (translateX - fx) * targetScale /
            // scale. Going from scale 1, translate 0 and focus 100 to scale 2 gives tx = -100, and
            // image x 100 lands at 100 * 2 - 100 = 100. The result is then aligned or clamped for
            // the target scale.
            final float ratioScale = targetScale / PinchInOutView.this.scale - 1;
            final float tx = PinchInOutView.this.translateX + (PinchInOutView.this.translateX - fx) * ratioScale;
            final float ty = PinchInOutView.this.translateY + (PinchInOutView.this.translateY - fy) * ratioScale;

            float adjustedScale = targetScale;

            final float adjustedX = alignedTranslation(tx, adjustedScale, PinchInOutView.this.imageWidth, PinchInOutView.this.getWidth(), PinchInOutView.this.alignX);
            final float adjustedY = alignedTranslation(ty, adjustedScale, PinchInOutView.this.imageHeight, PinchInOutView.this.getHeight(), PinchInOutView.this.alignY);

            start(adjustedScale, adjustedX, adjustedY);
        }

        void start(final float targetScale, final float tx, final float ty) {
            // A request made while an animation runs is dropped, and one that matches the current
            // state starts nothing.
            if (animating) return;

            if (targetScale == PinchInOutView.this.scale &&
                    tx == PinchInOutView.this.translateX &&
                    ty == PinchInOutView.this.translateY) return;

            startScale = PinchInOutView.this.scale;
            startX = PinchInOutView.this.translateX;
            startY = PinchInOutView.this.translateY;
            endScale = targetScale;
            endX = tx;
            endY = ty;

            scaleDelta = endScale - startScale;
            deltaX = endX - startX;
            deltaY = endY - startY;
            startTime = System.currentTimeMillis();
            animating = true;

            invalidate();
        }
    }

    public void setImage(final String filePath) {
        // A file that cannot be opened or decoded leaves the current image as it was.
        try (FileInputStream in = new FileInputStream(new File(filePath))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return;
            final Drawable d = new BitmapDrawable(getResources(), bitmap);
            setImageDrawable(d);
        } catch (Exception e) {
            return;
        }

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // A null drawable clears the image and counts as size 0.
        imageWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        imageHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();

        // May be called from the super constructor before the matrix exists
        if (matrix != null) {
            updateScaleLimits();
            constrainPosition();
            applyMatrix();
        }
    }

    /**
     * Ignores every scale type, so the MATRIX mode set in the constructor stays in effect.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
    }
}
