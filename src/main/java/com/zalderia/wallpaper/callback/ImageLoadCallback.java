package com.zalderia.wallpaper.callback;

/**
 * Told whether a picture loaded into a view.
 */
public interface ImageLoadCallback {
    void onSuccess();

    void onError();
}
