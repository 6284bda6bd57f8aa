package com.zalderia.wallpaper.utils;

/**
 * Request codes of the screens' own requests; the literal codes 108, 222, 292, 393, 444, 666, 777
 * and 9824 are used beside them and none of these may equal one of those.
 */
public class RequestCodes {
    public static final int PLUS_ONE = 120;
    public static final int PERMISSION_GALLERY = 131;
    public static final int PERMISSION_DOWNLOADS = 132;
    public static final int PERMISSION_ALBUMS = 133;
    public static final int PERMISSION_REQUEST = 134;
    public static final int ACCESS_REQUEST = 135;
    public static final int ALBUMS = 141;
    public static final int DOWNLOADS = 142;
    public static final int EDIT_TEXT = 151;
}
