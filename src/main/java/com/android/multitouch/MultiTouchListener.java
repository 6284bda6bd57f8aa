/*
 * Turns touch events on a view into changes to its translation, scale and rotation. Each event's
 * points are first mapped into the parent's frame. A MOVE then shifts the view by how far the
 * centre of the first one or two fingers has moved; with two fingers it also scales by the change
 * in span and rotates by the change in angle. lastX, lastY, lastSpan and lastAngle carry these
 * values from one event to the next. Other actions reset the two-finger baseline, and every event
 * is then passed to the callback.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger; two fingers also scale and rotate it. Each event is
 * handed on to the callback.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private final TouchCallback callback;
    /**
     * The values from the previous event; each move applies only the change since then.
     */
    private float lastX, lastY, lastSpan, lastAngle;

    public MultiTouchListener(TouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The event's points are in the view's own (moved, scaled and rotated) frame; the parent's
        // frame keeps a drag steady.
        MotionEvent inParent = MotionEvent.obtain(event);
        inParent.transform(view.getMatrix());
        float x = centerX(inParent), y = centerY(inParent);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The centre's movement in parent coordinates is added to the translation, so the
                // view follows the fingers.
                view.setTranslationX(view.getTranslationX() + x - lastX);
                view.setTranslationY(view.getTranslationY() + y - lastY);
                if (inParent.getPointerCount() > 1) {
                    float span = span(inParent), angle = angle(inParent);
                    // A lastSpan of 0 means there is no two-finger baseline yet. Example: a span
                    // going from 100 to 200 doubles the scale.
                    if (lastSpan > 0) {
                        float scale = view.getScaleX() * span / lastSpan;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    view.setRotation(view.getRotation() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                }
                break;
            default:
                // Down, pointer-down, up and other actions set the baseline from the current
                // fingers, so the next move scales and turns from there and not from stale values.
                lastSpan = inParent.getPointerCount() > 1 ? span(inParent) : 0;
                lastAngle = inParent.getPointerCount() > 1 ? angle(inParent) : 0;
                break;
        }
        lastX = x;
        lastY = y;
        // After a second finger lifts, only one finger remains. Its own position becomes the base,
        // so the next move does not jump from the old two-finger centre.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && inParent.getPointerCount() == 2) {
            // The finger that stays is the one the next move follows.
            lastX = inParent.getX(1 - event.getActionIndex());
            lastY = inParent.getY(1 - event.getActionIndex());
        }
        // The copy made by obtain is returned to the pool; the original event is the one passed
        // on.
        inParent.recycle();
        if (callback != null) {
            callback.onTouchEvent(view, event);
        }
        return true;
    }

    public static float centerX(MotionEvent event) {
        // With more than one pointer, only the first two are averaged.
        return event.getPointerCount() > 1 ? (event.getX(0) + event.getX(1)) / 2 : event.getX();
    }

    public static float centerY(MotionEvent event) {
        return event.getPointerCount() > 1 ? (event.getY(0) + event.getY(1)) / 2 : event.getY();
    }

    public static float span(MotionEvent event) {
        // The distance between the first two pointers; call this only when there are at least two.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    public static float angle(MotionEvent event) {
        // The angle in degrees of the line from pointer 0 to pointer 1, measured from the x axis.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
