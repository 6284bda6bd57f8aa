package com.zalderia.wallpaper.network;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalderia.wallpaper.http.HttpHeader;

import cz.msebera.android.httpclient.Header;

/**
 * The answer to an ApiRequest: onStart, then onSuccess or onFailure with the answer's headers,
 * then onFinish.
 */
public abstract class ApiCallback extends AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, HttpHeader[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, HttpHeader[] headers, byte[] responseBody, Throwable error);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, convert(headers), responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, convert(headers), responseBody, error);
    }

    private static HttpHeader[] convert(Header[] headers) {
        if (headers == null) {
            return new HttpHeader[0];
        }
        HttpHeader[] converted = new HttpHeader[headers.length];
        for (int i = 0; i < headers.length; i++) {
            converted[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
        }
        return converted;
    }
}
