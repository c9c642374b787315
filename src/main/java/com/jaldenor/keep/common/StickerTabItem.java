package com.jaldenor.keep.common;

/**
 * One tab of the sticker panel: the sticker group's key and the URL of its icon.
 */
public class StickerTabItem {

    private String mKey;
    private String mURL;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getUrl() {
        return mURL;
    }

    public void setUrl(String url) {
        this.mURL = url;
    }
}
