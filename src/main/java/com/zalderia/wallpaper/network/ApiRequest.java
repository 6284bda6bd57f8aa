package com.zalderia.wallpaper.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's client for its API server: each request posts its parameters and answers to an
 * ApiCallback on the thread that sent it.
 */
public class ApiRequest extends AsyncHttpClient {
    public void send(Context context, String url, RequestConfig params, ApiCallback callback) {
        post(context, url, params, callback);
    }
}
