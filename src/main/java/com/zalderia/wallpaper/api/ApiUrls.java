/*
 * Builds each request address by appending a fixed path to the base address, and builds the
 * parameters each request posts. The base is looked up again on every call, so a changed
 * preference takes effect on the next request.
 */
package com.zalderia.wallpaper.api;

import android.content.Context;

import com.hd.fashion.nameonpics.nameart.R;
import com.loopj.android.http.RequestParams;
import com.zalderia.wallpaper.utils.NetworkUtils;

/**
 * Where the API server is and what each request posts. The server's address is the string
 * setting api_base_url; a stored "api_base_url" preference takes its place.
 */
public class ApiUrls {

    public static String getBaseUrl(Context context) {
        return NetworkUtils.getPreference(context, "api_base_url", context.getString(R.string.api_base_url));
    }

    public static String getAppDataUrl(Context context) {
        // Paths are appended with no separator, so the base must end in a slash: a base ending in
        // ".../v1/" gives ".../v1/api/app_data".
        return getBaseUrl(context) + "api/app_data";
    }

    public static RequestParams getRequestParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("version_code", NetworkUtils.getVersionCode(context));
        return params;
    }

    public static String getQuotesUrl(Context context) {
        return getBaseUrl(context) + "api/quotes";
    }

    public static RequestParams getQuotesParams(Context context, int page) {
        RequestParams params = new RequestParams();
        // When no category id is stored, an empty string is sent rather than the key being left
        // out.
        params.put("category_id", NetworkUtils.getPreference(context, "category_id", ""));
        params.put("page", page);
        return params;
    }

    public static String getSearchUrl(Context context) {
        return getBaseUrl(context) + "api/search";
    }

    public static RequestParams getSearchParams(Context context, String text, int page) {
        // Search posts the quote parameters plus the text, so results stay within the stored
        // category and are paged the same way.
        RequestParams params = getQuotesParams(context, page);
        params.put("text", text);
        return params;
    }
}
