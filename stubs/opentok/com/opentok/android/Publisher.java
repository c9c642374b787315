// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for OpenTok's camera publisher (com.opentok.android.Publisher), built with its Builder.
 */
public class Publisher extends PublisherKit {
    private Publisher(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
