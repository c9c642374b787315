// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

/**
 * Stand-in for OpenTok's error report (com.opentok.android.OpentokError).
 */
public class OpentokError {
    OpentokError() {
    }
}
