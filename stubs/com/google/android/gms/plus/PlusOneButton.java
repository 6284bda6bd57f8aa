/*
 * Stand-in for the Google+ "+1" button: a sign-in and social service that is not served any more,
 * not rebuilt here. A plain "+1" button; a tap hands its listener an intent that opens the url it
 * was given.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PlusOneButton extends TextView {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    private String url;
    private OnPlusOneClickListener listener;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xDD, 0x4B, 0x39));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlusOneClick(url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
    }

    public void initialize(String url, int requestCode) {
        this.url = url;
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
        this.listener = listener;
    }
}
