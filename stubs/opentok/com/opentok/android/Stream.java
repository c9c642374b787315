package com.opentok.android;

/**
 * Stand-in for an OpenTok stream (com.opentok.android.Stream): the handle of one published
 * stream, made by Session.publish and handed to the other sessions.
 */
public class Stream {
    Stream() {
    }
}
