// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for OpenTok's subscriber (com.opentok.android.Subscriber), built with its Builder.
 */
public class Subscriber extends SubscriberKit {
    private Subscriber(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context, Stream stream) {
            this.context = context;
        }

        public Subscriber build() {
            return new Subscriber(context);
        }
    }
}
