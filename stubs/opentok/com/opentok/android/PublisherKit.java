// Stand-in for the OpenTok video SDK, written from the app's calls (see the class comment).
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for OpenTok's publisher (com.opentok.android.PublisherKit): the local stream's
 * settings and a plain view where the camera preview would be. Session.publish makes its stream.
 */
public class PublisherKit {
    PublisherListener listener;
    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer() {
    };
    private boolean publishVideo = true;
    private boolean publishAudio = true;

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    protected PublisherKit(Context context) {
        view = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * There is no camera, so the preview view stays blank.
     */
    public void startPreview() {
    }

    public View getView() {
        return view;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }
}
