// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for OpenTok's subscriber (com.opentok.android.SubscriberKit): a plain view where the
 * remote stream's video would be rendered.
 */
public class SubscriberKit {
    private final View view;

    protected SubscriberKit(Context context) {
        view = new View(context);
    }

    public View getView() {
        return view;
    }
}
