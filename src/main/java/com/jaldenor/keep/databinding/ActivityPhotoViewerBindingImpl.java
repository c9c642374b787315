// Binding implementation for res/layout/activity_photo_viewer.xml: maps the layout's views onto ActivityPhotoViewerBinding; it binds no variables.
package com.jaldenor.keep.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import androidx.databinding.DataBindingComponent;
import com.jaldenor.keep.R;

public class ActivityPhotoViewerBindingImpl extends ActivityPhotoViewerBinding {
  /**
   * Maps the one view id to slot 1; the static block fills it when the class initializes.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.imageViewPhoto, 1);
  }

  public ActivityPhotoViewerBindingImpl(DataBindingComponent bindingComponent, View root) {
    // A count of 2 covers slot 0 and the single mapped slot 1, which the private constructor
    // reads.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
  }

  /**
   * Receives the array from mapBindings and hands the view in slot 1 to the base constructor.
   */
  private ActivityPhotoViewerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (ImageView) bindings[1]);
    setRootTag(root);
  }
}
