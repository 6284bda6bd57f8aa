package com.android.objects;

import java.util.ArrayList;

/**
 * The server's app data: ad settings and ids, the suggested apps, the update offer and the
 * meta_data (a JSON string naming the remote resource ranges).
 */
public class ResponseApp {
    public boolean statuscode;
    public int rotate_data;
    public int show_progress;
    public int direct_add;
    public int add_data;
    public String google_banner_id;
    public String google_interstitial_id;
    public String google_native_id;
    public String facebook_banner_id;
    public String facebook_interstitial_id;
    public String facebook_native_id;
    public int interstitial_position;
    public int direct_position;
    public int rotate_position;
    public String category_id;
    public String meta_data;
    public ArrayList<AppData> appDatas;
    public int update_app;
    public int current_version_code;
    public String update_url;
}
