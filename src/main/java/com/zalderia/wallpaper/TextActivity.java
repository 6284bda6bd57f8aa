package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;
import com.zalderia.wallpaper.utils.RequestCodes;

import java.io.File;

/**
 * Asks for a text through EditTextDialogActivity, draws it on a transparent picture in the app's
 * font and returns that PNG's path as text_path. Cancel or an empty text returns nothing.
 */
public class TextActivity extends BaseActivity {
    static final float TEXT_SIZE = 96;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Analytics.trackScreen(getActivity(), "Text");
        if (bundle == null) {
            startActivityForResult(new Intent(getActivity(), EditTextDialogActivity.class), RequestCodes.EDIT_TEXT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RequestCodes.EDIT_TEXT) {
            return;
        }
        String text = data == null ? null : data.getStringExtra("edttext_path");
        if (resultCode == Activity.RESULT_OK && text != null && text.trim().length() > 0) {
            try {
                Intent intent = new Intent();
                intent.putExtra("text_path", saveText(text));
                setResult(Activity.RESULT_OK, intent);
            } catch (Exception e) {
                ErrorLogger.logException(getActivity(), "TextActivity", e);
            }
        }
        finish();
    }

    /** Draws the text, one line per line of it, and writes it as a PNG in the app's files. */
    private String saveText(String text) throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(NetworkUtils.getTypeface(getActivity()));
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.BLACK);
        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // The picture covers each line's advance and its ink, which may reach past the advance.
        Rect area = new Rect(0, 0, 1, (int) Math.ceil(lineHeight * lines.length));
        Rect ink = new Rect();
        for (int i = 0; i < lines.length; i++) {
            area.union(0, 0, (int) Math.ceil(paint.measureText(lines[i])), 1);
            paint.getTextBounds(lines[i], 0, lines[i].length(), ink);
            ink.offset(0, (int) Math.floor(i * lineHeight - metrics.ascent));
            area.union(ink.left, ink.top, ink.right, ink.bottom + 1);
        }
        Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], -area.left, i * lineHeight - metrics.ascent - area.top, paint);
        }
        return NetworkUtils.writeBitmap(bitmap, new File(getFilesDir(), "text_" + System.currentTimeMillis() + ".png"),
                Bitmap.CompressFormat.PNG, 100);
    }
}
