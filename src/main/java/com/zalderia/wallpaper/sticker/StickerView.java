/*
 * Holds one bitmap and one Matrix that maps the bitmap's pixels to view coordinates. Drawing, the
 * corner lookup and hit testing all go through that matrix, and every gesture changes it by adding
 * a translate, scale or rotate after the current transform. place sets the first fit-and-centre
 * transform once, as soon as both a bitmap and a nonzero size exist, whichever comes last.
 * onTouchEvent steps through the touch states in mode, and move applies only the change since the
 * last event, kept in the last fields.
 */
package com.zalderia.wallpaper.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.android.multitouch.MultiTouchListener;

/**
 * A picture on the canvas that the user moves, scales and rotates. It starts centred, at its own
 * size or shrunk to fit. In edit mode it shows a frame, a delete handle at its top left and a
 * scale and rotate handle at its bottom right; a drag moves it and two fingers scale and rotate
 * it. Touches outside the picture pass to the views below.
 */
public class StickerView extends View {

    public interface OperationListener {
        void onDelete();

        void onSelect(StickerView view);
    }

    /**
     * Touch states: none, dragging the picture, dragging the bottom-right handle, and a two-finger
     * gesture.
     */
    private static final int NONE = 0, DRAG = 1, HANDLE = 2, PINCH = 3;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /**
     * placed keeps place from undoing the user's edits on later size changes or draws; setBitmap
     * clears it so that a new picture is fitted again.
     */
    private boolean placed, inEdit;
    private OperationListener listener;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private int mode = NONE;
    /**
     * The last handled touch point, plus the finger span and angle for pinches; each move applies
     * only the difference from these.
     */
    private float lastX, lastY, lastSpan, lastAngle;

    public StickerView(Context context) {
        super(context);
        // The handle radius is 14 density-independent pixels converted to pixels; a touch counts
        // as on a handle within 1.5 times that distance.
        handleRadius = 14 * context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        handlePaint.setColor(Color.rgb(0x54, 0x7D, 0xF9));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        place();
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    private void place() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Never scales up: a 2000 by 1000 bitmap in a 1000 by 1000 view gives min(1, min(0.5, 1))
        // = 0.5, so it is drawn 1000 by 500 and shifted down 250 to centre it.
        float scale = Math.min(1f, Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()));
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    /** The picture's corners on the view: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    /**
     * Maps the touch back into bitmap pixels through the inverse matrix, so the test follows
     * rotation and scale instead of using a bounding box.
     */
    private boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.hypot(x - px, y - py) <= handleRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a picture the view takes no touches, so they reach the views below.
        if (bitmap == null) {
            return false;
        }
        float[] c = corners();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The delete handle is tested first, then the scale handle, then the picture. The
                // handles sit on corners and reach past the picture's edge, so this order lets
                // them win where they overlap.
                if (inEdit && near(event.getX(), event.getY(), c[0], c[1])) {
                    if (listener != null) {
                        listener.onDelete();
                    }
                    return true;
                } else if (inEdit && near(event.getX(), event.getY(), c[4], c[5])) {
                    mode = HANDLE;
                } else if (contains(event.getX(), event.getY())) {
                    mode = DRAG;
                    // Touching a picture that is not in edit mode asks the listener to select it,
                    // and the same gesture still drags it.
                    if (!inEdit && listener != null) {
                        listener.onSelect(this);
                    }
                } else {
                    // Refusing the down event means the framework sends none of this gesture's
                    // later events here, which is how touches outside the picture pass through.
                    return false;
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger after a handled down starts a pinch; a third finger changes
                // nothing.
                if (mode != NONE && event.getPointerCount() == 2) {
                    mode = PINCH;
                    lastX = MultiTouchListener.centerX(event);
                    lastY = MultiTouchListener.centerY(event);
                    lastSpan = MultiTouchListener.span(event);
                    lastAngle = MultiTouchListener.angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // c holds the corners from before this move, so the handle's centre comes from the
                // frame before the move.
                move(event, c);
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == PINCH) {
                    // The finger that stays goes on dragging.
                    mode = DRAG;
                    // With two fingers the lifting one is index 0 or 1, so 1 minus that index is
                    // the finger that stays.
                    lastX = event.getX(1 - event.getActionIndex());
                    lastY = event.getY(1 - event.getActionIndex());
                }
                return true;
            default:
                // Up, cancel and any other action end the gesture.
                mode = NONE;
                return true;
        }
    }

    private void move(MotionEvent event, float[] c) {
        if (mode == DRAG) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
        } else if (mode == HANDLE) {
            // Scales and turns about the centre, following the handle.
            float cx = (c[0] + c[4]) / 2, cy = (c[1] + c[5]) / 2;
            // The scale factor is the ratio of the finger's distances from the centre: moving from
            // 50 to 75 pixels away gives 1.5.
            float before = (float) Math.hypot(lastX - cx, lastY - cy);
            float after = (float) Math.hypot(event.getX() - cx, event.getY() - cy);
            // Skips scaling when the last point was exactly on the centre, which would divide by
            // zero.
            if (before > 0) {
                matrix.postScale(after / before, after / before, cx, cy);
            }
            // The turn is the change in the finger's angle about the centre, converted to degrees
            // because postRotate takes degrees.
            float turn = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx) - Math.atan2(lastY - cy, lastX - cx));
            matrix.postRotate(turn, cx, cy);
            lastX = event.getX();
            lastY = event.getY();
        } else if (mode == PINCH && event.getPointerCount() >= 2) {
            float mx = MultiTouchListener.centerX(event), my = MultiTouchListener.centerY(event);
            float span = MultiTouchListener.span(event), angle = MultiTouchListener.angle(event);
            // Moves with the midpoint first, then scales and turns about the new midpoint, so the
            // picture stays under both fingers.
            matrix.postTranslate(mx - lastX, my - lastY);
            if (lastSpan > 0) {
                matrix.postScale(span / lastSpan, span / lastSpan, mx, my);
            }
            matrix.postRotate(angle - lastAngle, mx, my);
            lastX = mx;
            lastY = my;
            lastSpan = span;
            lastAngle = angle;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Covers a bitmap that was set before the view had a size; after the first fit this call
        // does nothing.
        place();
        canvas.drawBitmap(bitmap, matrix, null);
        if (inEdit) {
            float[] c = corners();
            Path frame = new Path();
            frame.moveTo(c[0], c[1]);
            frame.lineTo(c[2], c[3]);
            frame.lineTo(c[4], c[5]);
            frame.lineTo(c[6], c[7]);
            frame.close();
            canvas.drawPath(frame, framePaint);
            // The handles are drawn at the mapped corners, the same points onTouchEvent tests, so
            // they follow scaling and rotation.
            canvas.drawCircle(c[0], c[1], handleRadius, deletePaint);
            canvas.drawCircle(c[4], c[5], handleRadius, handlePaint);
        }
    }
}
