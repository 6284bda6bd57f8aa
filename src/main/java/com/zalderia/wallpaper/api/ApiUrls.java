package com.zalderia.wallpaper.api;

import android.content.Context;

import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.network.RequestConfig;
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
        return getBaseUrl(context) + "api/app_data";
    }

    public static RequestConfig getRequestConfig(Context context) {
        RequestConfig params = new RequestConfig();
        params.put("package_name", context.getPackageName());
        params.put("version_code", NetworkUtils.getVersionCode(context));
        return params;
    }

    public static String getQuotesUrl(Context context) {
        return getBaseUrl(context) + "api/quotes";
    }

    public static RequestConfig getQuotesParams(Context context, int page) {
        RequestConfig params = new RequestConfig();
        params.put("category_id", NetworkUtils.getPreference(context, "category_id", ""));
        params.put("page", page);
        return params;
    }

    public static String getSearchUrl(Context context) {
        return getBaseUrl(context) + "api/search";
    }

    public static RequestConfig getSearchParams(Context context, String text, int page) {
        RequestConfig params = getQuotesParams(context, page);
        params.put("text", text);
        return params;
    }
}
