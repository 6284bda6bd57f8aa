/*
 * Records finger strokes as lists of stamps and draws them back, stamping the brush's pictures in
 * turn along each path. A DOWN event starts a stroke and places one stamp. MOVE events add stamps
 * at even spacing from the last stamp, so undo can drop a whole stroke. The drawingDisabled flag
 * is static, so every instance and every screen shares it.
 */
package com.android.Brusheffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stamps the chosen brush's pictures along the finger's path, in turn, one stroke per touch.
 * While drawingDisabled is set it takes no touches, so they reach the views below it.
 */
public class OverlayBrushView extends View {
    /**
     * Starts as true, so no overlay takes touches until some screen sets the flag to false.
     */
    public static boolean drawingDisabled = true;

    /**
     * setBrush stores the caller's list as given, so later changes to that list show in new
     * stamps.
     */
    private List<Bitmap> brush = new ArrayList<>();
    /**
     * One inner list per stroke, in the order drawn; undo removes the last one.
     */
    private final ArrayList<ArrayList<Stamp>> strokes = new ArrayList<>();
    /**
     * The position of the last stamp, which is where the next MOVE measures its distance from.
     */
    private float lastX, lastY;
    /**
     * This counter is never reset, so a new stroke continues the picture cycle where the last
     * stroke stopped.
     */
    private int stampCount;

    private static class Stamp {
        final float x, y;
        final Bitmap image;

        Stamp(float x, float y, Bitmap image) {
            this.x = x;
            this.y = y;
            this.image = image;
        }
    }

    public OverlayBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBrush(List<Bitmap> images) {
        brush = images;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false turns down the DOWN event, so this view gets no further events for that
        // gesture and the touch goes to the views below.
        if (drawingDisabled || brush.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            strokes.add(new ArrayList<Stamp>());
            stamp(x, y);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Stamps are spaced along the path, so a fast move leaves no gaps.
            float spacing = Math.max(brush.get(0).getWidth() * 0.6f, 4);
            // Trace: spacing 30, last stamp at x=0, move to x=75. The first stamp lands at 30,
            // leaving 45; the next stamp lands at 30+45*30/45=60, leaving 15. The loop stops
            // there, and the 15 carries over to the next move.
            float distance = (float) Math.hypot(x - lastX, y - lastY);
            while (distance >= spacing) {
                stamp(lastX + (x - lastX) * spacing / distance, lastY + (y - lastY) * spacing / distance);
                distance -= spacing;
            }
        }
        invalidate();
        return true;
    }

    private void stamp(float x, float y) {
        // The modulo cycles through the pictures: with three pictures the stamps use 0, 1, 2, 0,
        // 1, and so on.
        strokes.get(strokes.size() - 1).add(new Stamp(x, y, brush.get(stampCount++ % brush.size())));
        lastX = x;
        lastY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ArrayList<Stamp> stroke : strokes) {
            for (Stamp stamp : stroke) {
                // The stamp's point is the picture's centre, so half the width and half the height
                // are subtracted.
                canvas.drawBitmap(stamp.image, stamp.x - stamp.image.getWidth() / 2f, stamp.y - stamp.image.getHeight() / 2f, null);
            }
        }
    }
}
