package com.zalderia.wallpaper.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one still showing.
 */
public class ToastHelper {
    private Toast toast;

    public void show(Context context, String text) {
        cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
