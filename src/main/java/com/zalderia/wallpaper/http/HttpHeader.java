package com.zalderia.wallpaper.http;

/**
 * One header of a server answer, as the API callbacks hand it on.
 */
public class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
