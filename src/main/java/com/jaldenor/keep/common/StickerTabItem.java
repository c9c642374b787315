package com.jaldenor.keep.common;

/**
 * One tab of the sticker panel: the sticker group's key and the URL of its icon.
 */
public class StickerTabItem {

    private String mKey;
    private String mURL;

    public String getmKey() {
        return mKey;
    }

    public void setmKey(String mKey) {
        this.mKey = mKey;
    }

    public String getmURL() {
        return mURL;
    }

    public void setmURL(String mURL) {
        this.mURL = mURL;
    }
}
