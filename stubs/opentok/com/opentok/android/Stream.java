// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

/**
 * Stand-in for an OpenTok stream (com.opentok.android.Stream): the handle of one published
 * stream, made by Session.publish and handed to the other sessions.
 */
public class Stream {
    private final PublisherKit publisher;

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }

    /** Whether its publisher sends audio now. */
    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }
}
