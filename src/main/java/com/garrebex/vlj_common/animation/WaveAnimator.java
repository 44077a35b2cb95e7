package com.garrebex.vlj_common.animation;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows the numbered scene images on an ImageView one after another while started. The first
 * image is shown from the start and again after stop(); an empty list leaves the view as it is.
 */
public class WaveAnimator {
    private static final long FRAME_MS = 500;

    private final ImageView imageView;
    private final List<Integer> drawableResIds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frame = 0;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame = (frame + 1) % drawableResIds.size();
            imageView.setImageResource(drawableResIds.get(frame));
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public WaveAnimator(ImageView imageView, List<Integer> drawableResIds) {
        this.imageView = imageView;
        this.drawableResIds = drawableResIds;
        showFirst();
    }

    public void start() {
        handler.removeCallbacks(nextFrame);
        if (drawableResIds.size() > 1) {
            handler.postDelayed(nextFrame, FRAME_MS);
        }
    }

    public void stop() {
        handler.removeCallbacks(nextFrame);
        showFirst();
    }

    private void showFirst() {
        frame = 0;
        if (!drawableResIds.isEmpty()) {
            imageView.setImageResource(drawableResIds.get(0));
        }
    }
}
