package com.android.objects;

/**
 * A picture of the album list as shown: its address and its tag line.
 */
public class TempFnFData {
    public String quote_image;
    public String quote_title;
}
