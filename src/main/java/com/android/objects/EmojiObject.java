package com.android.objects;

/**
 * A sticker of the sticker dialog: where its picture is, and whether it is picked.
 */
public class EmojiObject {
    public String emoji_path;
    public boolean isSelected;
}
