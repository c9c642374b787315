package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for OpenTok's subscriber (com.opentok.android.SubscriberKit): one remote stream and a
 * plain view where its video would be rendered.
 */
public class SubscriberKit {
    private final Stream stream;
    private final View view;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
    }

    public View getView() {
        return view;
    }
}
