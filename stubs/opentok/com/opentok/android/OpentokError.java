package com.opentok.android;

/**
 * Stand-in for OpenTok's error report (com.opentok.android.OpentokError).
 */
public class OpentokError {
    OpentokError() {
    }
}
