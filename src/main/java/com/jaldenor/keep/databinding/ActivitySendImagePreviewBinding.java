// Binding class for res/layout/activity_send_image_preview.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Abstract so that only a subclass such as ActivitySendImagePreviewBindingImpl, which finds the
 * views, can build it; the preview image and two buttons are exposed as final fields set once.
 */
public abstract class ActivitySendImagePreviewBinding extends ViewOnlyBinding {
  public final ImageView imageViewSendPreview;
  public final Button btnImageSendCancel;
  public final Button btnImageSend;

  /**
   * Argument order must match the casts in the Impl.
   */
  protected ActivitySendImagePreviewBinding(Object bindingComponent, View root, ImageView imageViewSendPreview, Button btnImageSendCancel, Button btnImageSend) {
    super(bindingComponent, root, 0);
    this.imageViewSendPreview = imageViewSendPreview;
    this.btnImageSendCancel = btnImageSendCancel;
    this.btnImageSend = btnImageSend;
  }
}
