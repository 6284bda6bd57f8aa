/*
 * A dialog that shows only an indeterminate progress wheel on a transparent window. setColor tints
 * the wheel and run shows the dialog.
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A progress dialog: a spinning wheel in the colour setColor gives, shown by run().
 */
public class ProgressView extends Dialog {
    private final ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);
        // Must be requested before setContentView, or the window feature cannot be set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
        if (getWindow() != null) {
            // The window background is cleared so that only the wheel is visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The back button cannot close it, so the owner has to dismiss it.
        setCancelable(false);
    }

    public void setColor(int color) {
        // SRC_IN keeps the drawable's shape and replaces its colour with the given one.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void run() {
        show();
    }
}
