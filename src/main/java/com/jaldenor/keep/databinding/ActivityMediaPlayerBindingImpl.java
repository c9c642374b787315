// Binding implementation for res/layout/activity_media_player.xml: maps the layout's views onto ActivityMediaPlayerBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityMediaPlayerBindingImpl extends ActivityMediaPlayerBinding {
  /**
   * Maps the VideoView id and the Button id to indexes 1 and 2, filled once at class load.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.videoView, 1);
    sViewsWithIds.put(R.id.buttonMediaSend, 2);
  }

  public ActivityMediaPlayerBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 3 slots hold index 2; index 0 is allocated but not passed to the superclass.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ActivityMediaPlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // VideoView and Button differ in type, so the two indexes cannot be swapped in the super call
    // without a compile error.
    super(bindingComponent, root, (VideoView) bindings[1], (Button) bindings[2]);
    setRootTag(root);
  }
}
