// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

/**
 * Stand-in for OpenTok's video renderer (com.opentok.android.BaseVideoRenderer). Nothing is
 * rendered here, so a style has nothing to apply to.
 */
public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    public void setStyle(String key, String value) {
    }
}
