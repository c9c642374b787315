// Binding class for res/layout/activity_media_player.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

public abstract class ActivityMediaPlayerBinding extends ViewOnlyBinding {
  public final VideoView videoView;
  public final Button buttonMediaSend;

  protected ActivityMediaPlayerBinding(Object bindingComponent, View root, VideoView videoView, Button buttonMediaSend) {
    super(bindingComponent, root, 0);
    this.videoView = videoView;
    this.buttonMediaSend = buttonMediaSend;
  }
}
