/*
 * Robolectric test of PinchInOutView, driven by raw MotionEvents passed to onTouchEvent on a view
 * laid out at 400x400 with a 200x100 bitmap. matrix reads the scale and translation from the
 * view's image matrix. twoFingers builds two-pointer events at y 200 with pointer ids 0 and 1. The
 * steps run in order (fit, pinch, drag, clamp), each starting from the matrix the previous one
 * left, so changing one step changes the expected values of the next.
 */
package com.garrebex.vlj_g_b1.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pinch to zoom and drag to move, kept within the image's bounds. */
@RunWith(RobolectricTestRunner.class)
public class PinchInOutViewTest {

    /** scale, x and y of the image's top-left corner. */
    private static float[] matrix(PinchInOutView v) {
        float[] f = new float[9];
        v.getImageMatrix().getValues(f);
        // Indices 0, 2 and 5 of the 3x3 values are MSCALE_X, MTRANS_X and MTRANS_Y; the y scale is
        // not read.
        return new float[] {f[0], f[2], f[5]};
    }

    private static MotionEvent twoFingers(long down, long time, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, then device
        // id, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndDragMovesWithinBounds() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PinchInOutView view = new PinchInOutView(host);
        view.setImageDrawable(new BitmapDrawable(host.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // layout gives the view its 400x400 size without attaching it to a window, and the fit is
        // computed from that size.
        view.layout(0, 0, 400, 400);
        // fitted: twice the size, centred vertically
        float[] m = matrix(view);
        // Fit: min(400 / 200, 400 / 100) = 2 gives a 400x200 image, so x is 0 and y is (400 - 200)
        // / 2 = 100.
        assertEquals(2f, m[0], 0.001f);
        assertEquals(0f, m[1], 0.001f);
        assertEquals(100f, m[2], 0.001f);

        // two fingers spread apart: the image grows
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 is shifted into the action's index bits so that the view sees the second
        // finger go down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.onTouchEvent(twoFingers(t, t + 10, secondDown, 100, 300));
        for (int k = 1; k <= 10; k++) {
            // Each step widens the gap by 20 px, from 200 (100 to 300) to 400 (0 to 400), a factor
            // of 2. That would take scale 2 to about 4; the assert allows more than 3 and at most
            // 5.
            view.onTouchEvent(twoFingers(t, t + 10 + k * 10, MotionEvent.ACTION_MOVE, 100 - k * 10, 300 + k * 10));
        }
        view.onTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 400));
        view.onTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 0, 200, 0));
        float[] zoomed = matrix(view);
        assertTrue(zoomed[0] > 3f && zoomed[0] <= 5f);

        // one finger drags left and up: the image moves left; it still fits in height, so stays centred
        t += 1000;
        // The finger moves 100 px left and 100 px up. x must follow by -100, while y is expected
        // at the centred (400 - 100 × scale) / 2, e.g. 0 at scale 4.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        for (int k = 1; k <= 10; k++) {
            view.onTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 200 - k * 10, 200 - k * 10, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 100, 0));
        m = matrix(view);
        assertEquals(zoomed[1] - 100, m[1], 0.5f);
        assertEquals((400 - 100 * zoomed[0]) / 2, m[2], 0.5f);

        // dragging far right stops at the image's left edge
        t += 1000;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 200, 0));
        for (int k = 1; k <= 10; k++) {
            // 1000 px of rightward drag would push the left edge far past 0; x must stop exactly
            // at 0, leaving no gap to the left of the image.
            view.onTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, k * 100, 200, 0));
        }
        assertEquals(0f, matrix(view)[1], 0.001f);

        // the image can be cleared
        view.setImageDrawable(null);
        // A null drawable is accepted and read back as null.
        assertNull(view.getDrawable());
    }
}
