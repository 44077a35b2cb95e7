/*
 * Shows a resource image scaled to the view's measured width, then slides it away after a delay.
 * Each change of measured width in onMeasure cancels any running SlideTask, resets the margin,
 * rebuilds the scaled bitmap through updateImage and starts a fresh SlideTask. The task waits
 * durationMs on a background thread, then for 500 ms publishes a growing negative bottom margin,
 * which onProgressUpdate applies on the UI thread. Detaching stops the task, frees the bitmap and
 * forgets the width, so the next measure starts over.
 */
package com.garrebex.vlj_g_b1.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.nttls.vlj.g.b2.R;

public class AdvertisementView extends RelativeLayout {

    private static final String TAG = AdvertisementView.class.getSimpleName();

    /**
     * Last width handled by onMeasure; 0 means not yet measured or detached, and updateImage shows
     * nothing while it is 0.
     */
    private int measuredWidth = 0;
    private int imageResId = 0;
    private Bitmap scaledBitmap;
    /**
     * Delay before the slide starts, in milliseconds.
     */
    private int durationMs = 3000;

    private ImageView imageView;
    private SlideTask slideTask;

    public AdvertisementView(Context context) {
        super(context);
        init();
    }

    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable holds the image reference and index 1 the delay; a missing
        // image gives 0, which updateImage treats as no image.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdvertisementView);
        imageResId = typedArray.getResourceId(0, 0);
        durationMs = typedArray.getInt(1, 3 * 1000);
        typedArray.recycle();
        init();
    }

    public AdvertisementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdvertisementView);
        imageResId = typedArray.getResourceId(0, 0);
        durationMs = typedArray.getInt(1, 3 * 1000);
        typedArray.recycle();
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.view_advertisement, this);
        imageView = (ImageView) root.findViewById(R.id.img_advertisement);
    }

    private void updateImage() {
        // The drawable is detached before its bitmap is recycled. scaledBitmap still points at the
        // recycled bitmap afterwards, so the isRecycled check stops a second recycle.
        imageView.setImageDrawable(null);
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        if (measuredWidth == 0 || imageResId == 0) {
            return;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;
        Bitmap original = BitmapFactory.decodeResource(getResources(), imageResId, opt);
        if (original == null) {
            return;
        }

        // Scales uniformly so the width matches the view: a 540 px wide decode in a 1080 px view
        // gives ratio 2, and the height doubles too.
        float ratio = (float) measuredWidth / opt.outWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        scaledBitmap = Bitmap.createBitmap(original, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
        imageView.setImageBitmap(scaledBitmap);
    }

    /**
     * onMeasure relies on slideTask being null after this to start a new task.
     */
    private void resetAnimation() {
        if (imageView != null) {
            LayoutParams params = (LayoutParams) imageView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            imageView.setLayoutParams(params);
            if (slideTask != null) {
                slideTask.cancel(true);
                slideTask = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (slideTask != null) {
            slideTask.cancel(true);
            slideTask = null;
        }

        // As in updateImage, the drawable goes before the bitmap is recycled; the width is
        // forgotten so the next measure after reattaching rebuilds the image and its slide.
        imageView.setImageDrawable(null);
        measuredWidth = 0;
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width just measured: each width change rebuilds the bitmap and restarts the delay and
        // slide from zero.
        if (measuredWidth != getMeasuredWidth()) {
            resetAnimation();

            measuredWidth = getMeasuredWidth();
            updateImage();

            if (slideTask == null) {
                slideTask = new SlideTask();
                slideTask.execute();
            }
        }
    }

    /**
     * Replaces the image at the current width without restarting the slide; before the first
     * measure it only clears, and onMeasure builds the image later.
     */
    public void setImgResource(int imgResId) {
        this.imageResId = imgResId;
        updateImage();
    }

    /**
     * Clicks go to the image rather than to the whole layout.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        imageView.setOnClickListener(l);
    }

    private class SlideTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written by the background loop and read by onProgressUpdate.
         */
        float offset;

        @Override
        protected Void doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            float elapsed = 0;
            do {
                elapsed = System.currentTimeMillis() - start;
                // Nothing is published during the delay. After it the offset grows linearly: with
                // height 400, at 250 ms into the slide it is -400 * 250 / 500 = -200.
                if (durationMs <= elapsed) {
                    float slideMs = elapsed - durationMs;
                    float height = imageView.getHeight();
                    offset = slideMs == 0 ? 0 : (-height * slideMs / 500);
                    publishProgress();
                }
                // Polls every 10 ms and stops 500 ms after the delay or on cancel; the last offset
                // can pass -height slightly because elapsed may overshoot.
                SystemClock.sleep(10L);
            } while (elapsed < durationMs + 500 && !isCancelled());

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            LayoutParams params = (LayoutParams) imageView.getLayoutParams();
            params.setMargins(0, 0, 0, (int) offset);
            imageView.setLayoutParams(params);
        }
    }

}
