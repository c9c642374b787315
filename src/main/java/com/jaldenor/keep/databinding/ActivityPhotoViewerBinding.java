// Binding class for res/layout/activity_photo_viewer.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import android.widget.ImageView;

public abstract class ActivityPhotoViewerBinding extends ViewOnlyBinding {
  public final ImageView imageViewPhoto;

  protected ActivityPhotoViewerBinding(Object bindingComponent, View root, ImageView imageViewPhoto) {
    super(bindingComponent, root, 0);
    this.imageViewPhoto = imageViewPhoto;
  }
}
