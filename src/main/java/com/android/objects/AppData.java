package com.android.objects;

/**
 * One app that the server suggests on the home screen.
 */
public class AppData {
    public String package_name;
    public String app_name;
    public String app_icon_url;
}
