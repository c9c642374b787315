package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for OpenTok's subscriber (com.opentok.android.Subscriber), built with its Builder.
 */
public class Subscriber extends SubscriberKit {
    private Subscriber(Context context, Stream stream) {
        super(context, stream);
    }

    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }
}
