/*
 * Pairs a sticker image URL with a key; the key starts as an empty string and is set later through
 * setKey, so getKey never returns null unless null is set.
 */
package com.jaldenor.keep.common;

public class StickerListItem {

    public String key = "";
    public String stickerUrl;

    public StickerListItem(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }
}
