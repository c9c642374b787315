// Binding implementation for res/layout/activity_send_image_preview.xml: maps the layout's views onto ActivitySendImagePreviewBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivitySendImagePreviewBindingImpl extends ActivitySendImagePreviewBinding {
  /**
   * Maps the preview image and the cancel and send buttons to slots 1, 2 and 3; the ids use
   * underscores while the field names do not.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.imageViewSendPreview, 1);
    sViewsWithIds.put(R.id.btn_image_send_cancel, 2);
    sViewsWithIds.put(R.id.btn_image_send, 3);
  }

  public ActivitySendImagePreviewBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count 4 covers slot 0 plus the highest slot, 3.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private ActivitySendImagePreviewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 2 is the cancel button and slot 3 the send button; both are Buttons, so swapping the
    // indexes would compile yet bind the wrong view.
    super(bindingComponent, root, (ImageView) bindings[1], (Button) bindings[2], (Button) bindings[3]);
    setRootTag(root);
  }
}
