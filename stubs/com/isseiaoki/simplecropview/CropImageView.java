/*
 * Stand-in for the SimpleCropView cropper, which no package registry serves: a small working
 * cropper view written for this app. It shows a picture loaded from a Uri with a crop frame of
 * the chosen mode or ratio, which a drag moves and its bottom right handle resizes, and gives back the
 * pixels inside the frame.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalderia.wallpaper.callback.ImageLoadCallback;

import java.io.InputStream;

/**
 * Decodes the picture from a Uri into one bitmap, keeps a crop frame in that picture's pixels, and
 * maps between picture and view through fit(): a scale and offset that centre the whole picture in
 * the view. Loading, setCropMode and setCustomRatio reset the frame to the largest centred frame
 * of the mode's ratio. Touches drag the frame or resize it, onDraw shades outside it, and
 * getCroppedBitmap copies the pixels inside it, clamped so that at least one pixel comes back.
 */
public class CropImageView extends View {

    public enum CropMode {FREE, FIT_IMAGE, SQUARE, RATIO_4_3, RATIO_3_4, RATIO_16_9, RATIO_9_16, CUSTOM}

    public enum ShowMode {SHOW_ALWAYS, SHOW_ON_TOUCH, NOT_SHOW}

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FREE;
    private float ratioX = 1, ratioY = 1;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS, guideShowMode = ShowMode.SHOW_ALWAYS;
    /** The crop frame, in the picture's pixels. */
    private final RectF frame = new RectF();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private boolean touching, resizing;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        shadePaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    /** Loads the picture, then tells the callback whether it could be read. */
    public void load(Uri uri, ImageLoadCallback callback) {
        Bitmap loaded = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            loaded = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loaded == null) {
            callback.onError();
            return;
        }
        bitmap = loaded;
        resetFrame();
        callback.onSuccess();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    /** A frame of ratioX to ratioY, such as 3 to 2. */
    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    /** The picture's pixels inside the frame; null before a picture is loaded. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(frame.left), top = Math.round(frame.top);
        return Bitmap.createBitmap(bitmap, left, top,
                Math.max(1, Math.min(Math.round(frame.width()), bitmap.getWidth() - left)),
                Math.max(1, Math.min(Math.round(frame.height()), bitmap.getHeight() - top)));
    }

    /** Width over height of the frame that the mode asks for, or 0 for any. */
    private float ratio() {
        switch (cropMode) {
            case FIT_IMAGE: return (float) bitmap.getWidth() / bitmap.getHeight();
            case SQUARE: return 1;
            case RATIO_4_3: return 4f / 3;
            case RATIO_3_4: return 3f / 4;
            case RATIO_16_9: return 16f / 9;
            case RATIO_9_16: return 9f / 16;
            case CUSTOM: return ratioX / ratioY;
            default: return 0;
        }
    }

    /** The largest frame of the mode's ratio, centred on the picture. */
    private void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth(), height = bitmap.getHeight(), ratio = ratio();
        if (ratio > 0) {
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        frame.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        invalidate();
    }

    /** How much the picture is scaled to fit the view, and where its top left lands. */
    private float[] fit() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        return new float[]{scale, (getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        float[] fit = fit();
        float x = (event.getX() - fit[1]) / fit[0], y = (event.getY() - fit[2]) / fit[0];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * getResources().getDisplayMetrics().density / fit[0];
                resizing = Math.hypot(x - frame.right, y - frame.bottom) <= reach;
                touching = resizing || frame.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    resize(x, y);
                } else if (touching) {
                    float dx = Math.max(-frame.left, Math.min(x - lastX, bitmap.getWidth() - frame.right));
                    float dy = Math.max(-frame.top, Math.min(y - lastY, bitmap.getHeight() - frame.bottom));
                    frame.offset(dx, dy);
                }
                break;
            default:
                touching = resizing = false;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return touching;
    }

    /** Moves the bottom right corner towards x, y, keeping the mode's ratio and the picture's bounds. */
    private void resize(float x, float y) {
        float ratio = ratio();
        float width = Math.max(1, Math.min(x, bitmap.getWidth()) - frame.left);
        if (ratio > 0) {
            width = Math.min(width, (bitmap.getHeight() - frame.top) * ratio);
            frame.bottom = frame.top + width / ratio;
        } else {
            frame.bottom = Math.max(frame.top + 1, Math.min(y, bitmap.getHeight()));
        }
        frame.right = frame.left + width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        float[] fit = fit();
        canvas.save();
        canvas.translate(fit[1], fit[2]);
        canvas.scale(fit[0], fit[0]);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(0, 0, bitmap.getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, bitmap.getWidth(), bitmap.getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, bitmap.getWidth(), frame.bottom, shadePaint);
        canvas.restore();
        RectF shown = new RectF(fit[1] + frame.left * fit[0], fit[2] + frame.top * fit[0],
                fit[1] + frame.right * fit[0], fit[2] + frame.bottom * fit[0]);
        framePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(shown, framePaint);
        if (shows(guideShowMode)) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(shown.left + shown.width() * i / 3, shown.top, shown.left + shown.width() * i / 3, shown.bottom, framePaint);
                canvas.drawLine(shown.left, shown.top + shown.height() * i / 3, shown.right, shown.top + shown.height() * i / 3, framePaint);
            }
        }
        if (shows(handleShowMode)) {
            framePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(shown.right, shown.bottom, 8 * getResources().getDisplayMetrics().density, framePaint);
        }
    }

    private boolean shows(ShowMode mode) {
        return mode == ShowMode.SHOW_ALWAYS || (mode == ShowMode.SHOW_ON_TOUCH && touching);
    }
}
