/*
 * Names the kinds of file message (image, video and sticker) as short strings; it cannot be
 * instantiated.
 */
package com.jaldenor.keep.common;

public class FileMessageName {
    public static final String IMAGE = "img";
    public static final String VIDEO = "video";
    public static final String STICKER = "sticker";

    private FileMessageName(){}
}
