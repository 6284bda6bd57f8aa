package com.zalderia.wallpaper.network;

import com.loopj.android.http.RequestParams;

/**
 * The parameters that an API request posts.
 */
public class RequestConfig extends RequestParams {
}
